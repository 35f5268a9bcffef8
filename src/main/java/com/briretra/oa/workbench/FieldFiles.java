/*
 * Keeps per-account draft files under a "field" folder in app storage, one subfolder per account
 * named by a 64-digit hex SHA-256 of its role, phone and name. bind validates a login payload,
 * creates that folder and writes a "binding" record tying the account and its rules to a hash of
 * the current session cookie; offline restores them only if the same session is still present.
 * Draft access (has, get, put, clear) requires an owner set by bind, offline or
 * forVerifiedAccount, and accepts only a fixed set of file names. All writes go through AtomicFile
 * so an interrupted write leaves the previous content.
 */
package com.briretra.oa.workbench;

import android.content.Context;
import android.util.AtomicFile;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

final class FieldFiles {
    private final File root;
    private File owner;
    FieldFiles(Context context) { root = new File(context.getFilesDir(), "field"); }
    /**
     * Produces 64 lowercase hex characters, the format the id checks below expect.
     */
    private static String digest(String value) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder text = new StringBuilder();
        for (byte item : hash) text.append(String.format(Locale.US, "%02x", item));
        return text.toString();
    }
    // Hash of the current session cookie, or "" when there is no session.
    private static String session() throws Exception {
        String cookies = CookieManager.getInstance().getCookie(WorkbenchActivity.HOME);
        if (cookies != null) for (String cookie : cookies.split(";")) {
            String value = cookie.trim();
            // The hashed text includes the "jdsid=" prefix; a cookie with that name but an empty
            // value counts as no session.
            if (value.startsWith("jdsid=") && value.length() > 6) return digest(value);
        }
        return "";
    }
    private static String read(File file) {
        // A missing file reads as empty; any other read failure becomes an unchecked exception.
        try { return new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8); }
        catch (FileNotFoundException empty) { return ""; }
        catch (IOException failure) { throw new IllegalStateException("读取草稿失败", failure); }
    }
    private static void write(File file, String value) throws IOException {
        AtomicFile target = new AtomicFile(file);
        FileOutputStream output = target.startWrite();
        try { output.write(value.getBytes(StandardCharsets.UTF_8)); target.finishWrite(output); }
        catch (IOException failure) { target.failWrite(output); throw failure; }
    }
    static String identity(JSONObject user) throws Exception {
        // Role and phone fall back to empty strings when absent, but a missing name throws.
        return digest(user.optString("role") + "|" + user.optString("phone") + "|" + user.getString("name"));
    }
    String ownerId() { return owner == null ? "" : owner.getName(); }
    /**
     * Only checks the id's format and points at its folder; unlike bind, it neither creates the
     * folder nor writes a binding.
     */
    void forVerifiedAccount(String id) {
        if (!id.matches("[0-9a-f]{64}")) throw new IllegalArgumentException();
        owner = new File(root, id);
    }
    synchronized void bind(String raw) throws Exception {
        JSONObject payload = new JSONObject(raw);
        JSONObject user = payload.getJSONObject("user");
        if (!payload.optBoolean("isChecker") || user.getString("name").isEmpty())
            throw new IOException("账号无打卡权限");
        String id = identity(user);
        owner = new File(root, id);
        if (!owner.isDirectory() && !owner.mkdirs()) throw new IOException("草稿目录不可用");
        // The csrf entry is removed so it is not stored with the rules.
        payload.remove("csrf");
        JSONObject secure = new JSONObject().put("session", session()).put("owner", id).put("rules", payload);
        write(new File(root, "binding"), secure.toString());
    }
    // Restores the bound account only while the same session is still active.
    synchronized String offline() throws Exception {
        String raw = read(new File(root, "binding"));
        if (raw.isEmpty()) return "";
        JSONObject secure = new JSONObject(raw);
        // An empty or different current session hash, such as after a logout or a new login,
        // leaves the binding unused.
        if (session().isEmpty() || !session().equals(secure.getString("session"))) return "";
        String id = secure.getString("owner");
        if (!id.matches("[0-9a-f]{64}")) return "";
        owner = new File(root, id);
        return secure.getJSONObject("rules").toString();
    }
    /**
     * Forgets the owner and the binding but leaves that account's draft files on disk.
     */
    synchronized void lock() {
        owner = null;
        new AtomicFile(new File(root, "binding")).delete();
    }
    private File file(String name) {
        // The whitelist keeps every draft path a direct child of the owner folder: meta, pending,
        // ticket and photo0 through photo5.
        if (owner == null || !name.matches("meta|pending|ticket|photo[0-5]")) throw new IllegalStateException("未绑定草稿账号");
        return new File(owner, name);
    }
    /**
     * Only the base file is checked, so an empty or missing draft counts as absent.
     */
    synchronized boolean has(String name) { return new AtomicFile(file(name)).getBaseFile().length() > 0; }
    synchronized String get(String name) { return read(file(name)); }
    synchronized void put(String name, String value) throws IOException { write(file(name), value); }
    synchronized void clear() {
        for (String name : new String[]{"meta", "pending", "ticket", "photo0", "photo1", "photo2", "photo3", "photo4", "photo5"})
            new AtomicFile(file(name)).delete();
    }
}
