/*
 * Checks that ScriptLoader derives the page order from a work's index.json by following each
 * page's next link from firstPage. Also checks that PageLoader builds a page's sounds and views
 * from a downloaded work. The first test downloads w-1 from the content server. The others write a
 * small index.json into content/w-t and load it.
 */
package com.cyrelor.base.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.Animatable;

import com.cyrelor.base.Wait;
import com.cyrelor.base.content.AssetSource;
import com.cyrelor.base.content.WorkContentStore;
import com.cyrelor.base.elements.ImageView;
import com.cyrelor.base.elements.ParallaxView;
import com.cyrelor.stubs.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScriptLoaderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void downloadedScriptGivesPageOrderAndPages() throws Exception {
        WorkContentStore store = WorkContentStore.getInstance();
        // ContentServer.start returns the base URL that the content address is built on. The test
        // then waits for the whole download to finish.
        AssetSource.DownloadStatus status = store.startDownload("w-1", ContentServer.start() + "content/w-1/");
        Wait.until(status::isComplete);

        ScriptLoader script = new ScriptLoader(context, "w-1", store);
        script.loadScript();
        assertNull(script.getError());
        assertTrue(script.isOrdered());
        assertEquals(Arrays.asList("p1", "p2", "p3"), script.getPageOrder());
        assertEquals("p3", script.getLastPage());

        // PageLoader reads its page through the loaded script and the store.
        PageLoader first = new PageLoader(context, "p1", script, store, false);
        first.load();
        assertNull(first.getError());
        assertEquals(1, first.getSoundPlayers().size());
        first.getPageTurner().clear();
        ImageView lamp = (ImageView) first.getViews().get(1);
        // The second view's first child holds an animated drawable that is already running after
        // load.
        assertTrue(((Animatable) ((android.widget.ImageView) lamp.getChildAt(0)).getDrawable()).isRunning());

        PageLoader page = new PageLoader(context, "p2", script, store, false);
        page.load();
        assertNull(page.getError());
        assertEquals(Arrays.asList("p1", "p2", "p3"), page.getPageChain());
        ParallaxView sky = (ParallaxView) page.getViews().getFirst();
        // The first view of p2 is a ParallaxView whose first two children are ImageViews.
        assertTrue(sky.getChildAt(0) instanceof ImageView && sky.getChildAt(1) instanceof ImageView);
    }

    @Test
    public void missingNextEndsTheChain() throws Exception {
        ScriptLoader script = load("{'size': '320x480', 'firstPage': 'a', 'pages': {"
                + "'a': {'next': 'b', 'elements': {}}, 'b': {'elements': {}}}}");
        assertTrue(script.isOrdered());
        assertEquals(Arrays.asList("a", "b"), script.getPageOrder());
        assertEquals("b", script.getLastPage());
    }

    @Test
    public void pagesOffTheChainLeaveTheScriptUnordered() throws Exception {
        ScriptLoader script = load("{'size': '320x480', 'firstPage': 'a', 'pages': {"
                + "'a': {'next': 'c'}, 'b': {'next': 'c'}, 'c': {'next': null}}}");
        assertFalse(script.isOrdered());
        assertNull(script.getPageOrder());
        assertNull(script.getLastPage());
        // c has two pages linking to it, a and b, and the test expects no previous page recorded
        // for it.
        assertFalse(script.getPreviousPages().containsKey("c"));
    }

    private ScriptLoader load(String json) throws Exception {
        File folder = new File(context.getFilesDir(), "content/w-t");
        folder.mkdirs();
        // Single quotes keep the JSON readable inside Java strings and are turned into double
        // quotes before writing.
        Files.write(new File(folder, "index.json").toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        ScriptLoader script = new ScriptLoader(context, "w-t", WorkContentStore.getInstance());
        script.loadScript();
        // Every parse must succeed; the tests vary only the page links.
        assertNull(script.getError());
        return script;
    }
}
