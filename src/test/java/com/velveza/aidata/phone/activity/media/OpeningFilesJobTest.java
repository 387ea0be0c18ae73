/*
 * Drives the app from its launcher screen through sign-in to a file list, then taps a text file, a
 * song, a PDF and two PNG photos and checks each lands where the app opens that kind: the photo
 * pager, the media screen, or a viewer reached through the app's file provider. A NAS server over
 * a temporary folder is built before each test and stopped after it, and image loaders and the
 * provider's root cache are reset so one test's state does not reach the next. A second path signs
 * in to a Dropbox server over a copy of the same files and checks thumbnails and streamed music.
 * Each photo is filled with one colour, so the pixel at a shown bitmap's centre tells which photo
 * is on screen.
 */
package com.velveza.aidata.phone.activity.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.velveza.aidata.phone.activity.cloud.NasShare.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dropbox.core.android.AuthActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.activity.CloudActivity;
import com.velveza.aidata.phone.activity.LauncherActivity;
import com.velveza.aidata.phone.activity.cloud.FileListActivity;
import com.velveza.aidata.phone.activity.cloud.NasShare;
import com.velveza.aidata.phone.activity.login.DropboxTokenActivity;
import com.velveza.aidata.phone.activity.media.fullscreen.FullScreenActivity;
import com.velveza.aidata.phone.utility.adapter.module.FileData;
import com.velveza.nasdata.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.dropbox.DropboxServer;
import stubs.nas.NasServer;

/**
 * Jobs J25 and J26 (../shared/JOBS.md): from the app's start (sign-in by host and port, the share
 * "Public" opened) a tap on a file of each kind opens it as the file list does, against the NAS
 * replacement on 127.0.0.1; a Dropbox account signed in from the start against stubs/dropbox shows
 * its photos' thumbnails (the NAS's are in FileScreensJobTest). Pictures are decoded for real (native
 * graphics), so a shown bitmap's colour tells which photo it came from.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AiDataApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpeningFilesJobTest {
    private final AiDataApp app = (AiDataApp) RuntimeEnvironment.getApplication();
    private NasServer nas;
    /**
     * Set only by dropboxList, so it stays null in tests that never sign in to Dropbox.
     */
    private DropboxServer dropbox;
    /**
     * The port that the NAS server's start returns; every sign-in in this class uses it.
     */
    private int port;
    /**
     * The share folder Public inside the NAS root; the tests' files are written here, and the
     * Dropbox root is copied from it.
     */
    private File pub;

    @Before
    public void startNas() throws Exception {
        // Public gets an empty subfolder Sub, a text file, a song, a PDF and two 40 by 30 photos,
        // one red and one blue, so its list mixes a folder with each file kind.
        File folder = Files.createTempDirectory("nas").toFile();
        pub = new File(folder, "Public");
        new File(pub, "Sub").mkdirs();
        write("a.txt", "hello");
        write("song.mp3", "ID3 tune");
        write("doc.pdf", "%PDF-1.4 doc");
        photo("p1.png", 0xff0000);
        photo("p2.png", 0x0000ff);
        // The NAS answers for this root with the account admin and the password secret.
        nas = new NasServer(folder, "admin", "secret");
        port = nas.start(0);
        // FileProvider keeps the roots it read in a static map; each test's app has another cache folder
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stopNas() {
        nas.stop();
        // Guarded because only the Dropbox tests start that server.
        if (dropbox != null) dropbox.stop();
        // AuthActivity.result is a static field of the Dropbox library, so it is cleared to keep
        // one test's sign-in result out of the next.
        AuthActivity.result = null;
        // Glide and the universal image loader are process-wide singletons; tearing them down
        // makes the next test's app build new ones with its own context.
        Glide.tearDown();
        ImageLoader.getInstance().destroy();
    }

    // ---------------------------------------------------------------- the app's own path

    private void write(String name, String text) throws Exception {
        Files.write(new File(pub, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private void photo(String name, int rgb) throws Exception {
        // TYPE_INT_RGB has no alpha channel, so every pixel is opaque; the whole image is one
        // colour, which lets shows check only the centre pixel.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) for (int y = 0; y < 30; y++) image.setRGB(x, y, rgb);
        // PNG is lossless, so a full decode gives back rgb exactly; only the NAS's JPEG thumbnails
        // shift the colour.
        ImageIO.write(image, "png", new File(pub, name));
    }

    /** The app's start (the manifest's launcher entry) to the server list; the popup's row to add an account tapped. */
    private ActivityController<CloudActivity> start(int addRow) throws Exception {
        // The launch intent comes from the manifest's launcher entry, so this is the screen that
        // tapping the app icon starts.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(LauncherActivity.class, launch).setup();
        // The launcher must start the server list next; the assertion fails the test if it started
        // some other screen.
        Intent list = next();
        assertEquals(CloudActivity.class.getName(), list.getComponent().getClassName());
        ActivityController<CloudActivity> servers = Robolectric.buildActivity(CloudActivity.class, list).setup();
        // The add menu item opens a popup of account kinds; addRow picks which sign-in path is
        // started from it.
        shadowOf(servers.get()).clickMenuItem(R.id.menu_add);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(addRow).performClick();
        // The controller is returned so callers can pause and resume the server list, as
        // dropboxList does after linking an account.
        return servers;
    }

    /** Signs in from the start and opens the share Public; its list shows p2.png. */
    private FileListActivity openPublic() throws Exception {
        // The host and port row starts the sign-in form; signInToPublic signs in to this test's
        // port and waits until Public's list shows p2.png.
        start(R.id.rlvbtn_login_by_hostip);
        return signInToPublic(port, "p2.png");
    }

    /** Taps the named row of the file list. */
    private static void openRow(FileListActivity list, String name) {
        ListView rows = rows(list, R.id.lsv_file_list);
        // row finds the adapter position of the named row, and tap clicks that row.
        tap(rows, row(rows, name));
    }

    /** Whether an image view shows a bitmap of about this colour (the NAS's thumbnails are JPEGs). */
    private static boolean shows(ImageView view, int colour) {
        // Anything other than a BitmapDrawable holding a bitmap counts as not shown, so a waiting
        // caller keeps polling.
        Drawable d = view.getDrawable();
        if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null) return false;
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        // Only the centre pixel is compared, since each photo is one colour throughout.
        int shown = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        // The distance is the sum of the three channel differences and must be under 48; for
        // example a pixel of (250, 6, 4) against red (255, 0, 0) gives 5 + 6 + 4 = 15, a match,
        // while blue against red gives 255 + 0 + 255 = 510.
        return Math.abs(Color.red(shown) - Color.red(colour)) + Math.abs(Color.green(shown) - Color.green(colour))
                + Math.abs(Color.blue(shown) - Color.blue(colour)) < 48;
    }

    /** The photo view of the page shown. */
    private static ImageView page(ViewPager pages) {
        // Only the pager's attached children are searched; the one tagged with the current item's
        // position, as an Integer, is the page on screen.
        for (int i = 0; i < pages.getChildCount(); i++) {
            View child = pages.getChildAt(i);
            if (Integer.valueOf(pages.getCurrentItem()).equals(child.getTag())) return child.findViewById(R.id.pager_item_image);
        }
        // If no attached child carries that tag, the helper fails and puts the position in the
        // message.
        throw new AssertionError("no page " + pages.getCurrentItem());
    }

    private static String read(InputStream in) throws Exception {
        // try-with-resources closes the stream once it has been read, including a URL stream from
        // a server.
        try (InputStream s = in) {
            return new String(s.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void j25_photoOpensInThePagerAndPagesToTheNext() throws Exception {
        openRow(openPublic(), "p1.png");
        FullScreenActivity pager = open(FullScreenActivity.class);
        ViewPager pages = pager.findViewById(R.id.pager);
        // The pager holds only the folder's two photos, not the text, song or PDF rows.
        assertEquals(2, pages.getAdapter().getCount());
        // The tapped p1.png is the first page and is red; the wait covers decoding that finishes
        // after the screen is set up.
        waitUntil(() -> shows(page(pages), Color.RED));

        // Scrolling right moves to position 1, p2.png, whose page must then turn blue.
        pages.arrowScroll(View.FOCUS_RIGHT);
        assertEquals(1, pager.getCurrentPosition());
        waitUntil(() -> shows(page(pages), Color.BLUE));
    }

    @Test
    public void j25_musicPlaysInTheMediaScreenFromTheNasStream() throws Exception {
        // Every media source gets a duration of 1000 ms and no preparation delay, so the shadow
        // player prepares at once without decoding the sample bytes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        openRow(openPublic(), "song.mp3");
        MediaActivity media = open(MediaActivity.class);
        FileData song = (FileData) media.getIntent().getSerializableExtra("file_data");
        // The screen is handed a URL to the file on the NAS, not a local copy; reading that URL
        // returns the song's bytes.
        assertEquals("ID3 tune", read(new URL(song.getFilePath()).openStream()));
        assertEquals("song.mp3", ((TextView) media.findViewById(R.id.txt_media_name)).getText().toString());
        Button play = media.findViewById(R.id.btn_media_play);
        // The button reads pause once playback has started; the click then pauses and puts play
        // back.
        waitUntil(() -> play.getText().toString().equals(media.getString(R.string.media_pause)));
        play.performClick();
        assertEquals(media.getString(R.string.media_play), play.getText().toString());
    }

    @Test
    public void j25_textIsDownloadedAndShownInTheMediaScreen() throws Exception {
        openRow(openPublic(), "a.txt");
        MediaActivity media = open(MediaActivity.class);
        TextView text = media.findViewById(R.id.txt_media_text);
        // The text view is made visible and filled with the downloaded content.
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals("hello", text.getText().toString());
    }

    @Test
    public void j25_otherKindIsDownloadedToTheCacheAndViewedByType() throws Exception {
        // A view intent for the type needs an activity that handles it; installViewer registers
        // one for PDF.
        installViewer("application/pdf");

        openRow(openPublic(), "doc.pdf");
        // Opening this kind starts a view intent rather than a media screen; next returns it.
        Intent view = next();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The URI comes from the app's FileProvider, and the read grant lets the viewer open it.
        assertEquals("com.velveza.nasdata.provider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(view.getData().getPath().endsWith("/Document/doc.pdf"));
        // The PDF was downloaded into a Document folder under the app's cache, and the copy holds
        // the server's bytes.
        assertEquals("%PDF-1.4 doc", read(new FileInputStream(new File(app.getCacheDir(), "Document/doc.pdf"))));
    }

    /** A Dropbox account on stubs/dropbox over a copy of Public, linked from the start: its list once it shows name. */
    private FileListActivity dropboxList(String name) throws Exception {
        File root = Files.createTempDirectory("dropbox").toFile();
        // Only plain files are copied, so the Sub folder is left out of the Dropbox root.
        for (File f : pub.listFiles()) if (f.isFile()) Files.copy(f.toPath(), new File(root, f.getName()).toPath());
        // The server serves root and accepts the access token tok; its base URL and that token are
        // typed into the token form below.
        dropbox = DropboxServer.start(0, root, "tok");
        ActivityController<CloudActivity> servers = start(R.id.rlvbtn_login_by_dropbox);
        // The token screen's form is the first child of its content view: children 0 and 1 are the
        // base URL and token fields, and child 2 is clicked to link the account.
        ViewGroup form = (ViewGroup) ((ViewGroup) open(DropboxTokenActivity.class).findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(dropbox.getBaseUrl());
        ((EditText) form.getChildAt(1)).setText("tok");
        form.getChildAt(2).performClick();
        // Pausing and resuming the server list lets it pick up the newly linked account as row 0.
        servers.pause().resume();
        ListView accounts = servers.get().findViewById(R.id.lsv_cloud_list);
        // The row's view is built from the adapter, and its server layout is clicked to start that
        // account's file list.
        accounts.getAdapter().getView(0, null, accounts).findViewById(R.id.server_layout).performClick();
        // NasShare.shows waits until the file list holds name, then returns the list.
        return NasShare.shows(open(FileListActivity.class), name);
    }

    @Test
    public void j26_dropboxPhotoRowsShowTheirThumbnails() throws Exception {
        ListView rows = rows(dropboxList("p2.png"), R.id.lsv_file_list);
        // The row's view is built straight from the adapter, so it need not be laid out; its kind
        // icon is where the thumbnail appears.
        ImageView icon = rows.getAdapter().getView(row(rows, "p2.png"), null, rows).findViewById(R.id.img_kind);
        // p2.png is blue, so a blue icon means its thumbnail was fetched from the server and
        // decoded.
        waitUntil(() -> shows(icon, Color.BLUE));
    }

    @Test
    public void j25_dropboxMusicPlaysInTheMediaScreenFromItsLink() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The song's row is tapped once the Dropbox list shows it.
        openRow(dropboxList("song.mp3"), "song.mp3");
        MediaActivity media = open(MediaActivity.class);
        FileData song = (FileData) media.getIntent().getSerializableExtra("file_data");
        // For Dropbox the file path is a link served by the Dropbox server, and reading it gives
        // the song's bytes just as the NAS stream does.
        assertEquals("ID3 tune", read(new URL(song.getFilePath()).openStream()));
        Button play = media.findViewById(R.id.btn_media_play);
        // Playback must start from that link, which turns the button to pause.
        waitUntil(() -> play.getText().toString().equals(media.getString(R.string.media_pause)));
    }
}
