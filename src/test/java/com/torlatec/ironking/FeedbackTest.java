/*
 * Exercises the feedback chat screen end to end under Robolectric. openFeedback() signs in, walks
 * from the main screen's settings tab to FeedBackActivity and waits for its first ten messages.
 * row(), count() and scrollToEnd() then read and page the RecyclerView kept in list. The photo
 * tests register the Media provider under MediaStore's authority, so camera and gallery results
 * resolve to files the test writes with ImageIO. Uploads are checked by downloading them from the
 * server's upload path with the session cookie. closeScreens() tears down every screen opened
 * through open() and empties Media.files after each test; the DAO and image-copy tests call
 * FeedBackDao and BitmapZipUtils directly.
 */
package com.torlatec.ironking;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.torlatec.ironking.bizz.*;
import com.torlatec.ironking.db.dao.FeedBackDao;
import com.torlatec.ironking.model.FeedBackTable;
import com.torlatec.ironking.ui.activity.*;
import com.torlatec.ironking.util.BitmapZipUtils.*;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.time.Duration;
import java.util.*;

import javax.imageio.ImageIO;

import cn.jpush.android.api.JPushInterface;

import static android.os.Looper.getMainLooper;
import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class FeedbackTest extends AppTestBase {

    /**
     * A message's msgInfo appended to this gives its file's URL, used both by download() and as
     * the media player's expected data source.
     */
    private static final String UPLOADS = "https://m.service.example/im/uploads/zhangsan/";
    /**
     * Controllers of the activities opened through open(), destroyed after each test. The viewer
     * test removes its last entry early.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private RecyclerView list;
    /**
     * Set by ShadowMediaPlayer's create listener to the latest MediaPlayer the app creates.
     */
    private MediaPlayer player;

    /** The OS's media provider: scans a file into a content Uri and answers its DATA column. */
    public static class Media extends ContentProvider {
        /**
         * Static, so it is shared by every provider instance and by add(). An entry's index is the
         * id in its Uri, so ids restart at 0 after each clear.
         */
        static final List<String> files = new ArrayList<>();
        /**
         * The camera tap reaches this call: right after it, the test finds the target path at
         * Media.files.get(0) and writes the shot there.
         */
        @Override public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, add(path));
            return out;
        }
        static Uri add(String path) {
            files.add(path);
            // The id is the path's index: a second registered file gets EXTERNAL_CONTENT_URI with
            // /1 appended.
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size() - 1);
        }
        @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            // Whatever columns are asked for, one row comes back with the stored path as its first
            // value. A path registered as null therefore answers null.
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[]{files.get((int) ContentUris.parseId(uri))});
            return cursor;
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @After
    public void closeScreens() {
        // Each activity goes through pause, stop and destroy in that order, so its teardown
        // callbacks run before the next test.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        // The static list outlives the test instance, so it is emptied here.
        Media.files.clear();
    }

    @Test
    public void historyLoadsOlderPagesUntilAShortPage() throws Exception {
        openFeedback();
        // Row 0 is the newest message. The user's own message sits on the right; the support reply
        // sits on the left.
        assertEquals("有结果了吗？", text(row(0), R.id.txt_left));
        assertEquals(Gravity.RIGHT, side(row(0)));
        assertEquals("已记录，稍后回复。", text(row(1), R.id.txt_left));
        assertEquals(Gravity.LEFT, side(row(1)));
        scrollToEnd();
        // Scrolling past the oldest row loads one older page. Twelve rows means that page brought
        // only two, a short page.
        waitFor(() -> count() == 12);
        assertEquals("配电柜温度告警怎么处理？", text(row(11), R.id.txt_left));
        // a request after the short page would be refused and drop the login
        server.expireAll();
        scrollToEnd();
        List<Object> answer = new ArrayList<>();
        // An unrelated request serves as a marker: once it is answered, the login must still hold
        // and the count must still be 12. Both show the scroll sent nothing.
        VersionManager.getInstance().getVersion(answer::add);
        waitFor(() -> !answer.isEmpty());
        assertTrue(LoginManager.getInstance().isLogin());
        assertEquals(12, count());
    }

    @Test
    public void nextPageFollowsTheOldestShownMessageAndAFullPageLoadsOn() throws Exception {
        // Eight extra replies make the history 20 deep before the screen opens, so the first two
        // pages are both full.
        for (int i = 0; i < 8; i++) {
            server.reply("zhangsan", "回复" + i);
        }
        openFeedback();
        // A reply arriving after the screen opened is newer than everything shown. Twenty distinct
        // texts without it mean the older page was fetched relative to the oldest shown row, with
        // nothing shifted or repeated.
        server.reply("zhangsan", "新消息");
        scrollToEnd();
        waitFor(() -> count() == 20);
        Set<String> texts = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            texts.add(text(row(i), R.id.txt_left));
        }
        assertEquals(20, texts.size());
        assertFalse(texts.contains("新消息"));
        // The second page was full, so another scroll still sends a request. With every session
        // expired, that request is refused and the expiry toast shows.
        server.expireAll();
        scrollToEnd();
        waitForToast("登录信息已过期，请退出重新登录");
    }

    @Test
    public void sendTextSkipsAnEmptyFieldAndShowsTheServersMessageOnTop() throws Exception {
        FeedBackActivity screen = openFeedback();
        EditText field = screen.findViewById(R.id.deit_msg);
        View send = screen.findViewById(R.id.btn_send_text);
        // An empty field and then a whitespace-only one are both skipped: no dialog under "dialog"
        // appears.
        send.performClick();
        field.setText("   ");
        send.performClick();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("dialog"));
        field.setText(" 请尽快处理 ");
        send.performClick();
        // The padded text is sent trimmed, the field is cleared, and the server's copy becomes row
        // 0.
        waitFor(() -> count() == 11);
        assertEquals("", field.getText().toString());
        assertEquals("请尽快处理", text(row(0), R.id.txt_left));
    }

    @Test
    public void photosFromCameraAndGalleryAreUploadedAsSmallerCopiesAndOpenInTheViewer() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Media.files.clear();
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        FeedBackActivity screen = openFeedback();
        screen.findViewById(R.id.img_taking).performClick();
        Intent camera = shadowOf(screen).getNextStartedActivity();
        // The camera's output path came from the provider, so the test writes a 3000x2000 JPEG
        // there in the camera's place.
        File shot = new File(Media.files.get(0));
        writeJpeg(shot, 3000, 2000);
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> count() == 11);
        // The full-size shot is deleted once sent. The upload is 750x500, halved until its long
        // side fits 1280: 3000→1500→750.
        assertFalse(shot.exists());
        assertUploadedImage(750, 500);
        ImageView thumb = row(0).findViewById(R.id.img_pit);
        // settle() always returns true, so it can run the clock inside the condition until the
        // thumbnail's bitmap is 80 pixels wide.
        waitFor(() -> settle() && loaded(thumb.getDrawable(), 80));

        File picked = new File(app.getFilesDir(), "picked.jpg");
        writeJpeg(picked, 1280, 960);
        screen.findViewById(R.id.img_getpit).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        // The gallery result carries the provider Uri of a 1280x960 file, already within the
        // limit.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Media.add(picked.getPath())));
        waitFor(() -> count() == 12);
        // A picked file is the user's own and is kept; it is uploaded at its own size.
        assertTrue(picked.exists());
        assertUploadedImage(1280, 960);
        // No copies are left in the icon directory after either upload.
        assertEquals(0, FileUtils.getIconDir().list().length);

        // The gallery photo pushed the camera photo to row 1, whose full image opens in
        // PictureActivity 750 pixels wide.
        row(1).findViewById(R.id.img_pit).performClick();
        PictureActivity picture = open(PictureActivity.class, shadowOf(screen).getNextStartedActivity());
        ImageView full = picture.findViewById(R.id.imageview_fragment);
        waitFor(() -> settle() && loaded(full.getDrawable(), 750));
        // Two taps leave the viewer shrunk, with an animation attached to the image.
        full.performClick();
        full.performClick();
        assertTrue(picture.isShrunk);
        assertNotNull(full.getAnimation());
        // the viewer's own image loader goes with it: its dispatcher thread ends
        long loaders = loaderThreads();
        // Only the viewer's controller is destroyed here, so the drop by one Picasso-Dispatcher
        // thread is its own.
        screens.remove(screens.size() - 1).pause().stop().destroy();
        waitFor(() -> loaderThreads() == loaders - 1);
    }

    private static long loaderThreads() {
        // Threads are counted by the name Picasso gives its dispatcher.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
    }

    @Test
    public void voiceHeldOverTwoSecondsIsUploadedAndPlaysShortPressSendsNothing() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Captures each player the app creates, so the test can check whether it plays.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
        FeedBackActivity screen = openFeedback();
        screen.findViewById(R.id.img_select).performClick();
        View button = screen.findViewById(R.id.btn_recording);
        // A press released at once gives the too-short toast. The test waits until no MP3Recorder
        // thread remains, then checks nothing was sent.
        touch(button, ACTION_DOWN, 0);
        touch(button, ACTION_UP, 0);
        waitForToast("按键时间过短！");
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("MP3Recorder")));
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertEquals(10, count());

        TextView seconds = screen.findViewById(R.id.voice_record_time);
        touch(button, ACTION_DOWN, 0);
        // The counter reaching "3″" marks a press held past two seconds.
        waitFor(() -> "3″".equals(seconds.getText().toString()));
        touch(button, ACTION_UP, 0);
        waitFor(() -> count() == 11);
        FeedBackTable voice = newest();
        // msgType 3 marks a voice message, as 2 marks an image in assertUploadedImage. The row
        // shows its length with the ″ suffix.
        assertEquals(3, voice.getMsgType());
        assertTrue(voice.getVoiceTime() >= 3);
        assertEquals(voice.getVoiceTime() + "″", text(row(0), R.id.txt_time).trim());
        byte[] mp3 = download(voice.getMsgInfo(), LoginManager.getInstance().getCookie());
        // An MP3 frame header starts with the byte 0xFF, so the upload is checked to begin with
        // it.
        assertEquals(0xFF, mp3[0] & 0xFF);

        DataSource source = DataSource.toDataSource(UPLOADS + voice.getMsgInfo());
        // Registers a 60 s clip with no prepare delay for that URL, so the shadow player can start
        // at once.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(60000, 0));
        row(0).findViewById(R.id.llayout_air).performClick();
        idle();
        assertTrue(player.isPlaying());
        assertEquals(source, shadowOf(player).getDataSource());
        // A second tap on the same row stops playback.
        row(0).findViewById(R.id.llayout_air).performClick();
        assertFalse(player.isPlaying());
    }

    @Test
    public void supportVoiceShowsItsLengthOnTheLeftAndPlaysTheServersFileOncePreparedOffTheMainThread() throws Exception {
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
        // Four bytes opening with an MP3 frame header. The name replyVoice returns, plus .mp3, is
        // the file served under UPLOADS.
        byte[] mp3 = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0};
        String name = server.replyVoice("zhangsan", mp3, 5) + ".mp3";
        openFeedback();
        assertEquals(Gravity.LEFT, side(row(0)));
        assertEquals("5″", text(row(0), R.id.txt_time).trim());
        assertArrayEquals(mp3, download(name, LoginManager.getInstance().getCookie()));

        DataSource source = DataSource.toDataSource(UPLOADS + name);
        // a slow network: the file takes 3 s to prepare, which must not hold up the tap
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(5000, 3000));
        View voice = row(0).findViewById(R.id.llayout_air);
        long clock = SystemClock.uptimeMillis();
        voice.performClick();
        // The clock did not move during the click, so the 3 s prepare did not run inside the tap
        // on the main thread.
        assertEquals(clock, SystemClock.uptimeMillis());
        assertFalse(player.isPlaying());
        // Running the looper 3 s lets the shadow's prepare delay pass, after which playback has
        // started.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(player.isPlaying());
        assertEquals(source, shadowOf(player).getDataSource());
    }

    @Test
    public void microphoneGrantedAfterTheFingerLeftTheButtonRecordsNothing() throws Exception {
        FeedBackActivity screen = openFeedback();
        screen.findViewById(R.id.img_select).performClick();
        View button = screen.findViewById(R.id.btn_recording);
        touch(button, ACTION_DOWN, 0);
        // RECORD_AUDIO is not granted, so the press asks for it with request code 1. The finger
        // lifts before the answer comes.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        touch(button, ACTION_UP, 0);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The grant arrives after the release. No press is held any more, so the record overlay
        // must stay hidden.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertNotEquals(View.VISIBLE, screen.findViewById(R.id.voice_record_layout).getVisibility());
    }

    @Test
    public void pickedImageWithoutAFilePathIsNotSentAndTheUserIsTold() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        FeedBackActivity screen = openFeedback();
        // a provider with no path for the image, one that answers no cursor, a path with no image
        for (Uri picked : new Uri[]{Media.add(null), Uri.parse("content://gone/images/1"), Media.add(app.getFilesDir() + "/gone.jpg")}) {
            // Toasts are reset for each case, so each one's failure toast is checked on its own.
            ShadowToast.reset();
            screen.findViewById(R.id.img_getpit).performClick();
            shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
            assertTrue(ShadowToast.showedToast("图片发送失败"));
        }
        // None of the three cases opened a dialog or added a row.
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertEquals(10, count());
    }

    @Test
    public void supportReplyPushedWhileTheScreenIsOnTopAppearsInTheList() throws Exception {
        openFeedback();
        // topActivity replaces the task list. With MainActivity on top the pushed reply is not
        // added; with FeedBackActivity on top it appears as row 0 on the left.
        topActivity(MainActivity.class);
        pushReply("不在前台");
        assertEquals(10, count());
        topActivity(FeedBackActivity.class);
        pushReply("工程师已出发");
        assertEquals(11, count());
        assertEquals("工程师已出发", text(row(0), R.id.txt_left));
        assertEquals(Gravity.LEFT, side(row(0)));
    }

    @Test
    public void feedBackDaoPagesOneUsersRowsNewestFirst() {
        FeedBackDao dao = FeedBackDao.getInstance();
        // 23 rows for zhangsan, with lisi rows interleaved after the 10th and 20th, so paging must
        // filter by user.
        for (int i = 1; i <= 23; i++) {
            save("zhangsan", "m" + i);
            if (i % 10 == 0) {
                save("lisi", "l" + i);
            }
        }
        List<String> all = new ArrayList<>();
        for (int i = 23; i >= 1; i--) {
            all.add("m" + i);
        }
        assertEquals(all, infos(dao.getFeedList("zhangsan")));
        // Pages hold ten rows, newest first. Page 2 holds the last three, and page 3 is empty.
        assertEquals(all.subList(0, 10), infos(dao.getFeedListLimit("zhangsan", 0)));
        assertEquals(all.subList(10, 20), infos(dao.getFeedListLimit("zhangsan", 1)));
        assertEquals(all.subList(20, 23), infos(dao.getFeedListLimit("zhangsan", 2)));
        assertTrue(dao.getFeedListLimit("zhangsan", 3).isEmpty());
        assertEquals(Arrays.asList("l20", "l10"), infos(dao.getFeedList("lisi")));
    }

    @Test
    public void imageCopyIsAJpegHalvedUntilItsLongSideFitsAndKeepsTheOriginal() throws Exception {
        File photo = new File(app.getFilesDir(), "big.jpg");
        writeJpeg(photo, 2000, 3000);
        // 2000x3000 halves to 1000x1500, whose long side still exceeds 1280, and then to 500x750.
        // The source file stays.
        assertEquals("500x750", copySize(photo));
        assertTrue(photo.exists());
        // Two calls on the same file return different paths, so each copy gets its own file.
        assertNotEquals(BitmapZipUtils.getsaveimage(photo.getPath()), BitmapZipUtils.getsaveimage(photo.getPath()));
        writeJpeg(photo, 1281, 100);
        // 1281 is just over the limit, so it halves to 640 or 641 depending on rounding, and 100
        // becomes 50.
        assertTrue(copySize(photo).matches("64[01]x50"));
        writeJpeg(photo, 1280, 100);
        // A long side of exactly 1280 is kept at full size.
        assertEquals("1280x100", copySize(photo));
        // A missing file gives null rather than a copy.
        assertNull(BitmapZipUtils.getsaveimage(app.getFilesDir() + "/none.jpg"));
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs create, start, resume and makes the screen visible. The controller is
        // recorded for teardown, and settle() lets the first layout happen.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        settle();
        return controller.get();
    }

    /** Settings tab, then its feedback entry, as a user reaches the screen. */
    private FeedBackActivity openFeedback() throws Exception {
        login("zhangsan", "123456");
        MainActivity main = open(MainActivity.class, null);
        main.findViewById(R.id.llayout_setting).performClick();
        settle();
        main.findViewById(R.id.rlayout_feedback).performClick();
        FeedBackActivity screen = open(FeedBackActivity.class, shadowOf(main).getNextStartedActivity());
        list = screen.findViewById(R.id.recview_feedbacklist);
        // Ten rows is the first page, the count every test starts from.
        waitFor(() -> count() == 10);
        return screen;
    }

    /** Runs the clock on, for layouts and the image loader's batches. */
    private static boolean settle() {
        for (int i = 0; i < 5; i++) {
            // Five 20 ms steps move the main looper 100 ms on, running delayed posts such as
            // frames and batched loader results.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return true;
    }

    private int count() {
        return list.getAdapter().getItemCount();
    }

    private View row(int position) {
        // Scrolling first lets the RecyclerView bind the row; findViewHolderForAdapterPosition
        // returns null for rows not laid out.
        list.scrollToPosition(position);
        settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int side(View row) {
        // Keeps only the horizontal bits of the row's gravity: RIGHT for the user's own messages,
        // LEFT for the other side.
        return ((LinearLayout) row).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    /** Jumps to the oldest row, then drags on as a finger does. */
    private void scrollToEnd() {
        list.scrollToPosition(count() - 1);
        settle();
        // A finger down, five 40-pixel moves and an up, followed by thirty settle rounds so the
        // request's answer and the new rows can arrive.
        touch(list, ACTION_DOWN, 0);
        for (int y = 40; y <= 200; y += 40) {
            touch(list, ACTION_MOVE, y);
        }
        touch(list, ACTION_UP, 200);
        for (int i = 0; i < 30; i++) {
            settle();
        }
    }

    private static boolean loaded(Drawable drawable, int width) {
        // The drawable is matched by its simple class name; the width tells a thumbnail (80) from
        // the full image (750).
        return drawable != null && drawable.getClass().getSimpleName().equals("PicassoDrawable")
                && ((BitmapDrawable) drawable).getBitmap().getWidth() == width;
    }

    private static void touch(View view, int action, int y) {
        // obtain(downTime, eventTime, action, x, y, metaState): y serves both as the event time
        // and as the offset below (50, 50).
        view.dispatchTouchEvent(MotionEvent.obtain(0, y, action, 50, 50 + y, 0));
        shadowOf(getMainLooper()).idle();
    }

    private void topActivity(Class<?> type) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, type);
        // One task whose top activity is the given screen. The feedback screen's push handling is
        // shown by the tests to depend on it.
        shadowOf((ActivityManager) app.getSystemService(Activity.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    private void pushReply(String text) {
        // A broadcast in the push SDK's received-message form, sent to the app's package category,
        // with IM_REPLY as the message type in its extras.
        app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_MESSAGE, text).putExtra(JPushInterface.EXTRA_EXTRA, "{\"msgType\":\"IM_REPLY\"}"));
        settle();
    }

    private FeedBackTable newest() throws Exception {
        List<List<FeedBackTable>> got = new ArrayList<>();
        // Fetches page 1 from the server through the app's own manager; its first entry is the
        // newest message.
        FeedBackManager.getInstance().getForpage("zhangsan", 1, "", got::add);
        waitFor(() -> !got.isEmpty());
        return got.get(0).get(0);
    }

    /** An upload as the server serves it, null when refused. */
    private static byte[] download(String name, String cookie) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(UPLOADS + name).openConnection();
        connection.setRequestProperty("Cookie", cookie);
        // Any status but 200 counts as refused, so a download without a cookie must return null.
        if (connection.getResponseCode() != 200) {
            return null;
        }
        // The buffer is sized from Content-Length, and readFully fills exactly that many bytes.
        byte[] body = new byte[connection.getContentLength()];
        new DataInputStream(connection.getInputStream()).readFully(body);
        return body;
    }

    private void assertUploadedImage(int width, int height) throws Exception {
        FeedBackTable image = newest();
        // msgType 2 marks an image. Its pixel size is decoded with ImageIO, and the same file
        // fetched with an empty cookie must be refused.
        assertEquals(2, image.getMsgType());
        byte[] jpeg = download(image.getMsgInfo(), LoginManager.getInstance().getCookie());
        assertEquals(width + "x" + height, size(new ByteArrayInputStream(jpeg)));
        assertNull(download(image.getMsgInfo(), ""));
    }

    private static String copySize(File photo) throws IOException {
        return size(new FileInputStream(BitmapZipUtils.getsaveimage(photo.getPath())));
    }

    private static String size(InputStream jpeg) throws IOException {
        BufferedImage image = ImageIO.read(jpeg);
        return image.getWidth() + "x" + image.getHeight();
    }

    private static void writeJpeg(File file, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // ImageIO.write returns false when no writer takes the format; TYPE_INT_RGB has no alpha,
        // which the JPEG writer needs.
        assertTrue(ImageIO.write(image, "jpg", file));
    }

    private static void save(String user, String text) {
        // The database row type shares its simple name with model.FeedBackTable, so it is named in
        // full.
        com.torlatec.ironking.db.FeedBackTable row = new com.torlatec.ironking.db.FeedBackTable();
        row.setUserId(user);
        row.setMsgInfo(text);
        FeedBackDao.getInstance().save(row);
    }

    private static List<String> infos(List<com.torlatec.ironking.db.FeedBackTable> rows) {
        List<String> infos = new ArrayList<>();
        for (com.torlatec.ironking.db.FeedBackTable row : rows) {
            infos.add(row.getMsgInfo());
        }
        return infos;
    }
}
