/*
 * Downloads one video file over HTTPS as a foreground WorkManager job and writes it to one of
 * three places: a user-chosen document tree, a MediaStore Downloads entry (API 29+), or the app's
 * external downloads folder. doWork validates the input and opens the destination before touching
 * the network. It then streams the response through connect, which follows redirects by hand, and
 * through refresh, which re-resolves an expired link with the NewPipe extractor. Progress is
 * throttled through the instance field lastProgressAt. Every outcome is reported to
 * DownloadCatalog.update under the work ID, and any destination already created is deleted when
 * the job does not finish.
 */
package com.drarator.rebuilt;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.VideoStream;

/**
 * Foreground downloader for a muxed video stream.
 *
 * The file is written to the chosen document tree, to MediaStore Downloads, or to
 * the app's external downloads directory. If the signed URL has expired, a fresh
 * one is looked up by video ID.
 *
 *  - HTTPS only, redirects are followed manually and re-validated,
 *  - content type/length checks reject error pages instead of corrupting files,
 *  - size is bounded and progress reporting is throttled,
 *  - partial output is deleted when the download fails or is cancelled.
 */
public final class VideoDownloadWorker extends Worker {
    public static final String TAG = "drarator-download";
    /**
     * Input-data keys read by doWork; K_URL, K_TITLE and K_QUALITY must be present, while K_TREE,
     * K_VIDEO and K_EXT may be absent.
     */
    public static final String K_URL = "url";
    public static final String K_TITLE = "title";
    public static final String K_QUALITY = "quality";
    public static final String K_TREE = "tree";
    public static final String K_VIDEO = "video_id";
    /**
     * doWork treats any other value, null included, as mp4.
     */
    public static final String K_EXT = "ext"; // mp4 | webm

    private static final String CHANNEL = "drarator_downloads";
    /**
     * 12 GiB (12,884,901,888 bytes), checked both against the advertised Content-Length and
     * against the bytes actually counted.
     */
    private static final long MAX_BYTES = 12L * 1024L * 1024L * 1024L;
    /**
     * Starts at 0 so the first chunk always publishes progress, because now minus 0 exceeds 900
     * ms.
     */
    private long lastProgressAt = 0L;

    public VideoDownloadWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    @NonNull
    @Override
    public Result doWork() {
        // The work ID string keys every catalog update, and foreground hashes the same ID into the
        // notification ID.
        String requestId = getId().toString();
        String currentUrl = getInputData().getString(K_URL);
        String title = getInputData().getString(K_TITLE);
        String quality = getInputData().getString(K_QUALITY);
        String treeValue = getInputData().getString(K_TREE);
        String videoId = getInputData().getString(K_VIDEO);
        String ext = getInputData().getString(K_EXT);

        // Rejected before any destination exists, so this path has nothing to clean up.
        if (currentUrl == null || !currentUrl.startsWith("https://") || title == null || quality == null) {
            DownloadCatalog.update(getApplicationContext(), requestId, "failed", null, "رابط التنزيل غير صالح");
            return Result.failure();
        }
        ext = "webm".equalsIgnoreCase(ext) ? "webm" : "mp4";
        String fileName = filename(title, quality, videoId, ext);
        Context context = getApplicationContext();
        DownloadCatalog.update(context, requestId, "running", null, null);

        // outUri becomes non-null once a destination exists and drives cleanup; directFile is set
        // only on the legacy path; pendingOwned is set only for the MediaStore row.
        Uri outUri = null;
        File directFile = null;
        boolean pendingOwned = false;
        long written = 0L;
        Exception failure = null;
        try {
            // Promote before opening any long-lived network/FS resource.
            setForegroundAsync(foreground(title, -1)).get(10, TimeUnit.SECONDS);
            // A cancellation here happens before any destination is created, so cleanup finds
            // outUri null.
            if (isStopped()) throw new InterruptedException("أُلغي التنزيل");
            ContentResolver resolver = context.getContentResolver();

            OutputStream output;
            if (treeValue != null && !treeValue.isEmpty()) {
                DocumentFile tree = DocumentFile.fromTreeUri(context, Uri.parse(treeValue));
                if (tree == null || !tree.canWrite()) {
                    throw new IllegalStateException("مجلد الحفظ غير متاح. اختر المجلد مرة أخرى.");
                }
                DocumentFile file = tree.createFile(mime(ext), fileName);
                if (file == null) throw new IllegalStateException("تعذر إنشاء ملف داخل المجلد المحدد");
                outUri = file.getUri();
                output = resolver.openOutputStream(outUri, "w");
            } else if (Build.VERSION.SDK_INT >= 29) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                values.put(MediaStore.Downloads.MIME_TYPE, mime(ext));
                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/DRARATOR");
                values.put(MediaStore.Downloads.IS_PENDING, 1);
                pendingOwned = true;
                outUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (outUri == null) throw new IllegalStateException("تعذر فتح مجلد التنزيلات");
                output = resolver.openOutputStream(outUri, "w");
            } else {
                File directory = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "DRARATOR");
                if (!directory.exists() && !directory.mkdirs()) {
                    throw new IllegalStateException("تعذر إنشاء مجلد التنزيلات");
                }
                directFile = new File(directory, fileName);
                output = new FileOutputStream(directFile);
                // A file URI gives all three branches a URI to return, and its non-null value
                // tells cleanup that something exists to delete.
                outUri = Uri.fromFile(directFile);
            }

            // openOutputStream may return null instead of throwing, so both content branches end
            // up here.
            if (output == null) throw new IllegalStateException("تعذر فتح ملف التنزيل");
            HttpURLConnection connection = null;
            // try-with-resources closes the output before the pending flag is cleared and before
            // any cleanup deletes the entry.
            try (OutputStream stream = output) {
                connection = connect(currentUrl);
                int status = connection.getResponseCode();
                // 403 and 410 trigger exactly one refresh. The new connection's status then goes
                // through the same checks as the first.
                if (status == 403 || status == 410) {
                    // The signed URL has expired; look up a fresh one by video ID.
                    connection.disconnect();
                    currentUrl = refresh(videoId, quality, ext);
                    if (currentUrl != null) {
                        connection = connect(currentUrl);
                        status = connection.getResponseCode();
                    } else {
                        throw new IllegalStateException("انتهت صلاحية رابط الفيديو. افتح الفيديو وجرب مجددًا.");
                    }
                }
                if (status != 200 && status != 206) {
                    throw new IllegalStateException("تعذر بدء التنزيل: HTTP " + status);
                }
                // A missing Content-Type becomes an empty string and passes, while textual error
                // bodies are refused before any byte is written.
                String contentType = connection.getContentType();
                String normalizedType = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
                if (normalizedType.startsWith("text/html")
                        || normalizedType.startsWith("application/json")
                        || normalizedType.startsWith("text/plain")
                        || normalizedType.startsWith("text/xml")) {
                    throw new IllegalStateException("المصدر أعاد صفحة خطأ بدل ملف فيديو. اختر الجودة مرة أخرى.");
                }
                // getContentLengthLong returns -1 when the length is unknown, which skips the size
                // check, the percent calculation and the completeness check.
                long total = connection.getContentLengthLong();
                if (total > MAX_BYTES) throw new IllegalStateException("الملف كبير جدًا");
                try (InputStream source = connection.getInputStream()) {
                    byte[] buffer = new byte[96 * 1024];
                    int read;
                    // Inside each chunk, cancellation is checked first, then the running total is
                    // compared with the cap before writing, so no data past MAX_BYTES reaches the
                    // file.
                    while ((read = source.read(buffer)) != -1) {
                        if (isStopped()) throw new InterruptedException("أُلغي التنزيل");
                        written += read;
                        if (written > MAX_BYTES) throw new IllegalStateException("تجاوز حجم الملف المسموح");
                        stream.write(buffer, 0, read);
                        long now = System.currentTimeMillis();
                        // Example: the first chunk at 1000 ms publishes and sets
                        // lastProgressAt=1000; a chunk at 1500 ms is skipped, and the next one
                        // after 1900 ms publishes again.
                        if (now - lastProgressAt > 900L) {
                            // Example: 50 MiB written of 200 MiB gives 25. The value is capped at
                            // 99, so the loop never reports 100, and -1 means the length is
                            // unknown.
                            int percent = total > 0 ? (int) Math.min(99L, 100L * written / total) : -1;
                            setProgressAsync(new Data.Builder()
                                    .putLong("downloaded", written)
                                    .putLong("total", total)
                                    .putInt("percent", percent)
                                    .build());
                            // Unlike the first promotion, this update is not waited on, so the
                            // download never blocks on the notification.
                            setForegroundAsync(foreground(title, percent));
                            lastProgressAt = now;
                        }
                    }
                    stream.flush();
                }
                // Catches an empty body and a stream that ended early when the server advertised a
                // length.
                if (written <= 0L) throw new IllegalStateException("لم يتم تنزيل أي بيانات");
                if (total > 0 && written < total) throw new IllegalStateException("التنزيل غير مكتمل");
            } finally {
                if (connection != null) connection.disconnect();
            }

            // Clearing IS_PENDING publishes the MediaStore entry, and it is done only after the
            // stream has closed.
            if (pendingOwned) {
                ContentValues done = new ContentValues();
                done.put(MediaStore.Downloads.IS_PENDING, 0);
                resolver.update(outUri, done, null, null);
            }
            // Output keys are uri and bytes; the catalog receives the same URI with status done.
            Data result = new Data.Builder()
                    .putString("uri", outUri.toString())
                    .putLong("bytes", written)
                    .build();
            DownloadCatalog.update(context, requestId, "done", outUri.toString(), null);
            return Result.success(result);
        } catch (Exception error) {
            failure = error;
        }

        // A direct file is deleted by path; a document or MediaStore URI is deleted through the
        // resolver. Errors are swallowed so the failure is still recorded.
        if (outUri != null) {
            try {
                if (directFile != null) directFile.delete();
                else context.getContentResolver().delete(outUri, null, null);
            } catch (Exception ignored) {
            }
        }
        // isStopped decides between cancelled and failed. A null exception message goes to the
        // catalog as is, but the result data falls back to a default message.
        String error = isStopped() ? "تم إلغاء التنزيل" : failure.getMessage();
        DownloadCatalog.update(context, requestId, isStopped() ? "cancelled" : "failed", null, error);
        return Result.failure(new Data.Builder()
                .putString("error", error == null ? "تعذر تنزيل الفيديو" : error)
                .build());
    }

    @NonNull
    private ForegroundInfo foreground(@NonNull String title, int percent) {
        Context context = getApplicationContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(
                CHANNEL, "تنزيلات DRARATOR", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("تنزيل الفيديوهات التي اخترت حفظها");
        manager.createNotificationChannel(channel);
        Notification notification = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_app)
                .setContentTitle("DRARATOR · تنزيل الفيديو")
                .setContentText(title)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, percent < 0 ? 0 : percent, percent < 0)
                .build();
        // Keeps the low 12 bits of the ID hash, giving 10240 to 14335, and stays the same for one
        // worker so each update replaces its own notification.
        int id = 10240 + (getId().hashCode() & 0x0fff);
        return new ForegroundInfo(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }

    @NonNull
    private static String filename(@NonNull String title, @NonNull String quality, String videoId, @NonNull String ext) {
        String safeTitle = title.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", " ")
                .replaceAll("\\s+", " ").trim();
        if (safeTitle.length() > 65) safeTitle = safeTitle.substring(0, 65).trim();
        String safeQuality = quality.replaceAll("[^a-zA-Z0-9]", "");
        if (safeQuality.length() > 14) safeQuality = safeQuality.substring(0, 14);
        String safeId = videoId != null && videoId.matches("[A-Za-z0-9_-]{11}") ? videoId : "video";
        return (safeTitle.isEmpty() ? "DRARATOR" : safeTitle)
                + "-" + safeQuality + "-" + safeId + "." + ext;
    }

    @NonNull
    private static String mime(@NonNull String ext) {
        return "webm".equalsIgnoreCase(ext) ? "video/webm" : "video/mp4";
    }

    @NonNull
    private HttpURLConnection connect(@NonNull String value) throws Exception {
        URL url = new URL(value);
        for (int redirect = 0; redirect < 5; redirect++) {
            if (!"https".equalsIgnoreCase(url.getProtocol())) {
                throw new IllegalStateException("مصدر التنزيل غير آمن");
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(16000);
            connection.setReadTimeout(30000);
            // Without compression, the bytes read match Content-Length, which the size and
            // completeness checks compare against.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) DRARATOR/0.8.1");
            int status = connection.getResponseCode();
            if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                String next = connection.getHeaderField("Location");
                connection.disconnect();
                if (next == null) throw new IllegalStateException("المصدر غير متاح");
                // Relative locations resolve against the current URL; downgrades are
                // rejected at the top of the next loop iteration.
                url = new URL(url, next);
                continue;
            }
            return connection;
        }
        throw new IllegalStateException("إعادة توجيه كثيرة لمصدر الفيديو");
    }

    private String refresh(String videoId, String quality, String ext) {
        // A malformed or missing ID returns null, which doWork reports as an expired link.
        if (videoId == null || !videoId.matches("[A-Za-z0-9_-]{11}")) return null;
        try {
            // Init runs on every refresh, and its exceptions are ignored so extraction is still
            // attempted.
            NewPipe.init(new HttpDownloader());
        } catch (Exception ignored) {
        }
        try {
            StreamInfo info = StreamInfo.getInfo("https://www.youtube.com/watch?v=" + videoId);
            for (VideoStream stream : info.getVideoStreams()) {
                // Only muxed streams with a direct URL qualify. The container must match ext, and
                // the resolution must equal quality exactly.
                if (stream.isVideoOnly() || !stream.isUrl()) continue;
                String format = stream.getFormat() == null ? "" : stream.getFormat().getName();
                boolean webm = format.toUpperCase(Locale.ROOT).contains("WEBM");
                if ("webm".equals(ext) != webm) continue;
                if (quality.equals(stream.getResolution()) && stream.getContent().startsWith("https://")) {
                    return stream.getContent();
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
