/*
 * Shows a live camera preview that fills this view and turns preview frames into either a QR code
 * text or a JPEG photo, reporting results through Events. The host drives it with mode ("off",
 * "scan" or "photo"), resume/pause/destroy and snap; open only succeeds once the activity is
 * resumed, the mode is not "off", the texture surface exists and camera permission is granted.
 * Each accepted preview frame is copied and handed to a single background thread, and its result
 * is posted back to the UI thread. The busy flag keeps at most one frame in flight, and stale
 * results are dropped if the camera was closed or replaced meanwhile.
 */
package com.briretra.oa.workbench;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Base64;
import android.view.Gravity;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class FieldCamera extends FrameLayout implements TextureView.SurfaceTextureListener {
    interface Events {
        void event(String type, String text, long time);
    }

    private final Activity activity;
    private final Events events;
    private final TextureView texture;
    private final ExecutorService processor = Executors.newSingleThreadExecutor();
    private Camera camera;
    private Camera.Size size;
    private String mode = "off";
    boolean resumed;
    private boolean busy;
    private boolean shutter;
    private boolean mirror;
    private int orientation;
    private long lastDecode;

    FieldCamera(Activity activity, Events events) {
        super(activity);
        this.activity = activity;
        this.events = events;
        setBackgroundColor(0xff181818);
        setClipChildren(true);
        texture = new TextureView(activity);
        addView(texture, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        texture.setSurfaceTextureListener(this);
    }

    /**
     * An already open camera gets a fresh "ready" event; otherwise open sends one on success.
     */
    void mode(String value) {
        mode = value;
        if ("off".equals(value)) closeCamera();
        else if (camera != null) events.event("ready", "", 0);
        else open();
    }

    void resume() {
        resumed = true;
        open();
    }

    void pause() {
        resumed = false;
        closeCamera();
    }

    void destroy() {
        pause();
        processor.shutdown();
    }

    /**
     * Only arms the shutter; the next preview frame seen in photo mode becomes the photo. With no
     * camera it tries to open one instead and takes nothing.
     */
    void snap() {
        if (camera == null || !"photo".equals(mode) || shutter) {
            if (camera == null) open();
            return;
        }
        shutter = true;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        frameSize();
    }

    // Scales the preview so it covers the whole view (center crop).
    private void frameSize() {
        // Example: preview 1280x720 with orientation 90 is treated as 720x1280; in a 1080x2400
        // view the scale is max(1.5, 1.875) = 1.875, giving 1350x2400, centered and clipped by the
        // parent.
        if (size == null || getWidth() == 0 || getHeight() == 0) return;
        boolean rotated = orientation % 180 != 0;
        float sourceWidth = rotated ? size.height : size.width;
        float sourceHeight = rotated ? size.width : size.height;
        float scale = Math.max(getWidth() / sourceWidth, getHeight() / sourceHeight);
        LayoutParams params = (LayoutParams) texture.getLayoutParams();
        int width = Math.round(sourceWidth * scale);
        int height = Math.round(sourceHeight * scale);
        // Skipping an unchanged size avoids requesting another layout pass.
        if (params.width == width && params.height == height) return;
        params.width = width;
        params.height = height;
        texture.setLayoutParams(params);
    }

    private void open() {
        // Callers may invoke this freely; any missing precondition makes it a no-op, and a later
        // call (resume, mode change, surface available) retries.
        if (camera != null || !resumed || "off".equals(mode) || !texture.isAvailable()) return;
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int id = 0;
            for (; id < Camera.getNumberOfCameras(); id++) {
                Camera.getCameraInfo(id, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) break;
            }
            // no back camera: fall back to the first one
            if (id >= Camera.getNumberOfCameras()) id = 0;
            Camera.getCameraInfo(id, info);
            mirror = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            camera = Camera.open(id);
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
            // Display rotation is converted to degrees (0..270). Back camera sensor 90 at rotation
            // 0 gives 90; a front sensor 270 at rotation 0 gives (360 - 270) % 360 = 90,
            // compensating for the mirrored preview.
            orientation = mirror ? (360 - ((info.orientation + rotation) % 360)) % 360 : (info.orientation - rotation + 360) % 360;
            camera.setDisplayOrientation(orientation);
            Camera.Parameters parameters = camera.getParameters();
            size = parameters.getPreviewSize();
            // pick the supported preview size closest to 1280x720
            long best = Long.MAX_VALUE;
            for (Camera.Size candidate : parameters.getSupportedPreviewSizes()) {
                // Width error weighs four times the height error: 1280x960 scores 240, 1920x1080
                // scores 2560 + 360 = 2920, so 1280x960 wins.
                long distance = Math.abs(1280 - candidate.width) * 4L + Math.abs(720 - candidate.height);
                if (distance < best) {
                    best = distance;
                    size = candidate;
                }
            }
            parameters.setPreviewSize(size.width, size.height);
            parameters.setPreviewFormat(ImageFormat.NV21);
            if (parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
            camera.setPreviewTexture(texture.getSurfaceTexture());
            frameSize();
            camera.setPreviewCallback(this::frame);
            camera.startPreview();
            events.event("ready", "", 0);
        } catch (Exception error) {
            // Releases a partly opened camera so a later open can start from scratch.
            closeCamera();
            events.event("error", "相机未就绪，请检查相机权限后重试", 0);
        }
    }

    private void frame(final byte[] data, final Camera camera) {
        // A pending snap outside photo mode is ignored here and cleared below.
        boolean takePhoto = shutter && "photo".equals(mode);
        // scanning is throttled to one decode every 320 ms
        if (busy || data == null || (!takePhoto && (!"scan".equals(mode) || SystemClock.elapsedRealtime() - lastDecode < 320))) return;
        busy = true;
        shutter = false;
        lastDecode = SystemClock.elapsedRealtime();
        final long started = System.currentTimeMillis();
        // The frame and the geometry are captured now because the background task must not read
        // fields that open and closeCamera change on the UI thread.
        final byte[] copy = data.clone();
        final int width = size.width;
        final int height = size.height;
        final int angle = orientation;
        final boolean flip = mirror;
        final boolean photo = takePhoto;
        processor.execute(() -> {
            String error = "取景失败，请重新拍摄";
            String value = null;
            try {
                if (photo) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    // NV21 is first encoded to JPEG at quality 86 so it can be decoded into a
                    // Bitmap and rotated.
                    new YuvImage(copy, ImageFormat.NV21, width, height, null).compressToJpeg(new Rect(0, 0, width, height), 86, output);
                    byte[] bytes = output.toByteArray();
                    Bitmap raw = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    Matrix matrix = new Matrix();
                    // Mirrored cameras rotate by the opposite angle and then flip horizontally, so
                    // the photo matches what the user saw.
                    matrix.postRotate(flip ? (360 - angle) % 360 : angle);
                    if (flip) matrix.postScale(-1, 1);
                    Bitmap upright = Bitmap.createBitmap(raw, 0, 0, raw.getWidth(), raw.getHeight(), matrix, true);
                    output.reset();
                    upright.compress(Bitmap.CompressFormat.JPEG, 78, output);
                    // createBitmap can return the source bitmap itself, so only a distinct result
                    // is recycled separately.
                    if (upright != raw) upright.recycle();
                    raw.recycle();
                    value = "data:image/jpeg;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
                } else {
                    Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                            new PlanarYUVLuminanceSource(copy, width, height, 0, 0, width, height, false))));
                    value = result.getText();
                }
                error = null;
            } catch (ReaderException ignored) {
                error = null;
            } catch (RuntimeException failure) {
            }
            String message = error;
            String code = value;
            activity.runOnUiThread(() -> {
                // Clearing busy here lets the next preview frame be processed only after this
                // result is handled.
                busy = false;
                // The callback's camera no longer matching the field means it was closed or
                // reopened, so the result belongs to an old session.
                if (camera != this.camera || !resumed) return;
                if (message != null) events.event("error", message, 0);
                else if (code != null && (photo && "photo".equals(mode) || !photo && "scan".equals(mode)))
                    events.event(photo ? "photo" : "qr", code, started);
            });
        });
    }

    private void closeCamera() {
        shutter = false;
        Camera current = camera;
        if (current == null) return;
        // The field is cleared first so in-flight results see the camera as gone and open may
        // start a new one.
        camera = null;
        current.setPreviewCallback(null);
        try {
            // A stopPreview failure is swallowed so release still runs.
            current.stopPreview();
        } catch (RuntimeException ignored) {
        }
        current.release();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        open();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        closeCamera();
        // Returning true lets the TextureView release the surface itself once the camera has been
        // detached.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
