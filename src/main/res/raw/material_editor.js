/*
 * The page-side end of the native material editor (MaterialEditor). WorkbenchActivity evaluates
 * this on every finished dashboard page. The office page calls jdMaterials.open(config, handlers);
 * open keeps the handlers under a new token and asks the app for the editor with the
 * jd-material-open prompt. The app then calls images, submit and cancel with that token, and
 * submit's outcome goes back with the jd-material-result prompt. Evaluating it twice keeps the
 * first object and its open tokens.
 */
window.jdMaterials = window.jdMaterials || (function () {
    var open = {};
    return {
        open: function (config, handlers) {
            var token = 'm' + Date.now().toString(36) + Math.random().toString(36).slice(2);
            open[token] = handlers || {};
            // The app cancels the prompt (null) when the config is bad or an editor is already open.
            if (window.prompt('jd-material-open', JSON.stringify(Object.assign({}, config, {token: token}))) === null) {
                delete open[token];
                return null;
            }
            return token;
        },
        images: function (token, keys) {
            var handlers = open[token], found = {}, all;
            if (!handlers || !handlers.images) return found;
            all = handlers.images(keys) || {};
            keys.forEach(function (key) { if (typeof all[key] === 'string') found[key] = all[key]; });
            return found;
        },
        submit: function (token, selected, custom) {
            var handlers = open[token];
            if (!handlers || !handlers.submit) return false;
            function send(ok, message) {
                if (ok) delete open[token];
                window.prompt('jd-material-result', JSON.stringify({token: token, ok: ok, message: message}));
            }
            Promise.resolve().then(function () { return handlers.submit(selected, custom); }).then(
                function () { send(true, ''); },
                function (error) { send(false, (error && error.message) || String(error || '') || '提交失败，请重试'); });
            return true;
        },
        cancel: function (token) {
            var handlers = open[token];
            delete open[token];
            if (handlers && handlers.cancel) handlers.cancel();
        }
    };
})();
