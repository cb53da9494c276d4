/*
 * Drives a ProductList element from button to placed order. A one-page presentation, two product
 * lists and their images are served, and the player is launched with params 8 and 5. The test then
 * opens the order overlay, changes a quantity, opens and closes a product's details, and moves
 * between the product grid and the summary. It places the order first against a failing PlaceOrder
 * answer and then against a normal one. TeosServer records every request, so the test can count
 * the PlaceOrder calls and parse the last body as JSON.
 */
package com.galletor.galletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import teos.TeosServer;

/** J36: order service and catering from a ProductList element. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
    /**
     * Path prefix, under the content root, for the presentation service's files.
     */
    static final String SERVICE = "services/presentationservice/";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Stops the shared static server after every test so the next test can serve its own folder.
     */
    @After
    public void stop() {
        Host.server.stop();
    }

    /** A page of one template holding the given elements, with page data and no fonts. */
    static void presentation(File content, String elements) throws Exception {
        // Writes three files: the presentation, the page data and an empty font list. The single
        // page lasts 600 s, so it stays on screen for the whole test.
        Host.write(content, SERVICE + "presentation.ashx", "<Presentation Id=\"1\" Name=\"P\" Width=\"1920\" Height=\"1080\" RefreshEvery=\"60\">"
                + "<GMTOffset>0</GMTOffset><DSTOffset>0</DSTOffset><PageTemplate Name=\"Main\">" + elements + "</PageTemplate></Presentation>");
        // The message sets no values, so the page shows the template's own attributes, such as the
        // ProductList's Text.
        Host.write(content, SERVICE + "pagedata.aspx", "<messages><message page_id=\"1\" playlistpage_id=\"1\" duration=\"600\" "
                + "transition_effect_to_next=\"\"><template>Main</template></message></messages>");
        Host.write(content, SERVICE + "get_fonts.aspx", "<fonts></fonts>");
    }

    /**
     * Returns null until a toast exists. The text is read from the R.id.text view inside the
     * toast's layout.
     */
    static String toast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /**
     * Matches on a substring of the path, so every request to an endpoint is counted, including
     * failed ones.
     */
    static long count(TeosServer server, String pathPart) {
        return server.requests().stream().filter(r -> r.path().contains(pathPart)).count();
    }

    @Test
    public void ordersFromTheOverlayAndPostsPlaceOrder() throws Exception {
        File content = folder.getRoot();
        presentation(content, "<ProductList Id=\"1\" Name=\"Order\" Left=\"100\" Top=\"100\" Width=\"300\" Height=\"100\" ZIndex=\"1\" "
                + "Text=\"Order here\" CompletionText=\"Order received\" Background=\"#3366FF\"/>");
        // Answers one list of services (category 0) and one of catering (category 1), each with a
        // single product. The path ends in 5, the second value passed to Host.params at launch.
        Host.write(content, "ServiceAndCatering/GetProductLists/5", "[{\"Id\":1,\"Name\":\"Services\",\"Category\":0,\"Products\":["
                + "{\"Id\":11,\"Name\":\"Cleaning\",\"Description\":\"Clean the room\",\"Category\":0,\"Image\":\"clean.png\"}]},"
                + "{\"Id\":2,\"Name\":\"Catering\",\"Category\":1,\"Products\":["
                + "{\"Id\":21,\"Name\":\"Coffee\",\"Description\":\"Hot coffee\",\"Category\":1,\"Image\":\"coffee.png\"}]}]");
        // The product images are served from upload/product_image; the player stores its copies
        // under files/.
        new File(content, "upload/product_image").mkdirs();
        Files.write(new File(content, "upload/product_image/coffee.png").toPath(), PresentationTest.PNG);
        Files.write(new File(content, "upload/product_image/clean.png").toPath(), PresentationTest.PNG);
        TeosServer server = Host.serve(content);

        MainActivity activity = Host.launch(Host.params(8, 5)).get();
        View root = activity.findViewById(R.id.MainLayout);
        // Waits for both the button text and the parsed catering list, because the overlay is
        // built from Player's CateringProducts.
        assertTrue(Host.runUntil(30000, () -> Host.text(root, "Order here") != null
                && com.galletor.galletor.models.Player.get().CateringProducts.Products.size() == 1));
        assertTrue(Host.runUntil(10000, () -> new File(FileManager.getFilePath(), "files/coffee.png").exists()));

        // The button opens the overlay with both lists; + + - leaves one coffee.
        activity.findViewById(200).performClick();
        // Gives the RecyclerViews time to lay out, since their children exist only after layout.
        Host.run(500);
        ViewGroup overlay = activity.findViewById(R.id.ProductOverlay);
        RecyclerView catering = overlay.findViewById(R.id.card_grid_catering);
        View card = catering.getChildAt(0);
        assertEquals("Coffee", ((TextView) card.findViewById(R.id.card_name)).getText().toString());
        assertNotNull(((RecyclerView) overlay.findViewById(R.id.card_grid_services)).getChildAt(0));
        // Two pluses and one minus: 0 + 1 + 1 − 1 = 1.
        card.findViewById(R.id.card_controls_plus).performClick();
        card.findViewById(R.id.card_controls_plus).performClick();
        card.findViewById(R.id.card_controls_min).performClick();
        assertEquals("1", ((TextView) card.findViewById(R.id.card_controls_number)).getText().toString());

        // The card opens its details; Back closes them.
        card.performClick();
        assertNotNull(Host.text(overlay, "Hot coffee"));
        overlay.findViewById(R.id.detailBackBtn).performClick();
        // Back removes the details view from the overlay, so the lookup returns null.
        assertNull(overlay.findViewById(R.id.ProductDetails));

        // Next shows the summary; Back and Next again keep one summary and the free text.
        overlay.findViewById(R.id.nextBtn).performClick();
        ((EditText) overlay.findViewById(R.id.product_additional_text)).setText("Room 4, please");
        // Back shows the product grid again.
        overlay.findViewById(R.id.orderBackBtn).performClick();
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.ProductOverlayContent).getVisibility());
        overlay.findViewById(R.id.nextBtn).performClick();
        Host.run(300);
        // A second Next must leave exactly one summary wrapper and must keep the text typed
        // earlier.
        assertEquals(1, Host.views(overlay).stream().filter(v -> v.getId() == R.id.product_order_wrapper).count());
        assertEquals("Room 4, please", ((EditText) overlay.findViewById(R.id.product_additional_text)).getText().toString());

        // A failing server: the error toast, and Complete can be pressed again.
        Host.write(content, "ServiceAndCatering/PlaceOrder/5.status", "500");
        // The .status file written just before makes the server answer this PlaceOrder with 500.
        overlay.findViewById(R.id.orderCompleteBtn).performClick();
        // String.valueOf turns a null toast into "null", so startsWith cannot throw while waiting.
        assertTrue(Host.runUntil(10000, () -> String.valueOf(toast()).startsWith("Something went wrong")));
        assertTrue(overlay.findViewById(R.id.orderCompleteBtn).isEnabled());

        // 200: the order as JSON, the completion text, the overlay closed.
        new File(content, "ServiceAndCatering/PlaceOrder/5.status").delete();
        // With the .status file deleted, the server answers normally.
        overlay.findViewById(R.id.orderCompleteBtn).performClick();
        assertTrue(Host.runUntil(10000, () -> "Order received".equals(toast())));
        assertNull(activity.findViewById(R.id.ProductOverlay));
        // Two calls: the failed one and the one that succeeded.
        assertEquals(2, count(server, "PlaceOrder/5"));
        // reduce((a, b) -> b) keeps the last matching request, which is the successful order.
        JSONObject order = new JSONObject(server.requests().stream().filter(r -> r.path().contains("PlaceOrder/5")).reduce((a, b) -> b).get().body());
        assertEquals("Room 4, please", order.getString("additional"));
        assertEquals(1, order.getJSONArray("products").length());
        assertEquals("Coffee", order.getJSONArray("products").getJSONObject(0).getString("Name"));
        // The count reflects the plus, plus, minus sequence above.
        assertEquals(1, order.getJSONArray("products").getJSONObject(0).getInt("Count"));
    }
}
