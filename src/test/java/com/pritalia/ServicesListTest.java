/*
 * Robolectric tests of the services list in ContainerActivity, run against a stub server that is
 * restarted once for the whole class. list() stores a centre's settings from the server's API,
 * then builds the activity and waits until four category rows are laid out. The small static
 * helpers read rows, titles, cells, backgrounds and text colours from that list. The tests compare
 * the Westfield centre HOE with the other centre LIN, catch the details event that a tap posts,
 * and re-bind live view holders to check that earlier styling is reset.
 */
package com.pritalia;

import static com.pritalia.R.id.*;
import static com.pritalia.TestSupport.await;
import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.*;
import android.view.*;
import android.widget.*;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.pritalia.datas.bean.*;
import com.pritalia.event.NavEvent;
import com.pritalia.helper.*;
import com.pritalia.ui.activity.ContainerActivity;
import com.pritalia.ui.common.viewholder.*;
import com.prinedor.proxyclient.ProxyClient;
import com.prinedor.proxyclient.api.ApiEndpoint;
import com.prinedor.proxyclient.model.remote.*;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.*;

/**
 * The very tall screen lets all four rows be laid out at once; findViewHolderForAdapterPosition
 * returns null for a row that is not laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class ServicesListTest {
    /**
     * JUnit builds a new instance for each test, so this stays null until a tap in the same test
     * posts the event.
     */
    private NavEvent.GoServiceDetailsEvent event;
    private Context ctx;

    /**
     * Runs once for the class, so all three tests share one server state.
     */
    @BeforeClass
    public static void server() {
        TestSupport.restartServer();
    }

    /**
     * EventBus calls this only while the test is registered. With the default posting mode, the
     * call happens on the posting thread before post returns.
     */
    @Subscribe
    public void on(NavEvent.GoServiceDetailsEvent e) {
        event = e;
    }

    /**
     * The centre, app configuration, loyalty config and lexical are all stored before the activity
     * is created. blockingGet makes each API call finish before the next step.
     */
    private RecyclerView list(String pcCode) throws Exception {
        ApiEndpoint api = ProxyClient.INSTANCE.getApiEndpoint();
        // Gson parses leniently, so the unquoted {pcCode:HOE} is read and yields a
        // CenterConfiguration that has only pcCode set.
        UBOneSharedPreferencesHelper.setSelectedCenter(new Gson().fromJson("{pcCode:" + pcCode + "}", CenterConfiguration.class));
        ProxyClient.INSTANCE.setAppConfiguration(api.getAppConfiguration(pcCode).blockingGet().getData());
        // The loyalty config is stored as the raw response body, while the lexical is
        // re-serialised to JSON.
        UBSharedPreferencesHelper.setConfigLP(api.getLoyaltyConfig(pcCode).blockingGet().string());
        UBSharedPreferencesHelper.setLexical(new Gson().toJson(api.getCenterLexical(pcCode).blockingGet()));
        ctx = Robolectric.buildActivity(ContainerActivity.class).setup().get();
        RecyclerView rv = ((ContainerActivity) ctx).findViewById(rv_services);
        // This assumes every tested centre has exactly four categories. If the count never reaches
        // 4, await fails after 10 seconds.
        await(() -> rv.getChildCount() == 4);
        return rv;
    }

    private String title() {
        return ((ContainerActivity) ctx).<TextView>findViewById(container_title).getText().toString();
    }

    private static List<String> titles(RecyclerView rv) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 4; i++) titles.add(text(row(rv, i), services_category_title).getText().toString());
        return titles;
    }

    private static View row(RecyclerView rv, int i) {
        // For a position that has no holder, this throws NullPointerException rather than
        // returning null.
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    private static TextView text(View v, int id) {
        return v.findViewById(id);
    }

    private static ViewGroup cells(View row, int id) {
        return row.findViewById(id);
    }

    private static int bg(View v) {
        // A row with no background, or with a non-colour drawable, throws here, so the tests that
        // expect no background use assertNull directly.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    private void colour(int colourId, View v, int textId) {
        // Compares the colour resolved from the resource with the colour the TextView currently
        // applies.
        assertEquals(ctx.getColor(colourId), text(v, textId).getCurrentTextColor());
    }

    // HOE: its title, loyalty header then its categories; Westfield: VIP and loyalty light with black text,
    // westfield font, 3 classic then tiny cells, tap posts the id
    @Test
    public void westfieldRows() throws Exception {
        RecyclerView rv = list("HOE");
        assertEquals("Services at Hoefe am Bruehl", title());
        assertEquals(Arrays.asList("Loyalty services", "VIP services", "Practical services", "Comfort"), titles(rv));
        // Row 0 is the loyalty header, with two classic cells.
        assertEquals(2, cells(row(rv, 0), classic_services_container).getChildCount());
        View vip = row(rv, 1), header = row(rv, 0);
        assertEquals(ctx.getColor(R.color.squirrel_light), bg(vip));
        colour(R.color.BLACK, vip, services_category_title);
        View cell = cells(vip, classic_services_container).getChildAt(0);
        TextView icon = text(cell, textview_icon_service);
        assertEquals("\ue901", icon.getText().toString());
        assertEquals(View.VISIBLE, icon.getVisibility());
        // assertSame relies on ResourcesCompat caching the font, so that the same Typeface
        // instance comes back.
        assertSame(ResourcesCompat.getFont(ctx, R.font.icon_services_westfield), icon.getTypeface());
        colour(R.color.BLACK, cell, service_name);
        // Row 2 splits its services into three classic cells, followed by two tiny cells.
        assertEquals(3, cells(row(rv, 2), classic_services_container).getChildCount());
        ViewGroup tiny = cells(row(rv, 2), tiny_services_container);
        assertEquals(2, tiny.getChildCount());
        assertEquals("\ue907", text(tiny.getChildAt(1), textview_icon_service).getText().toString());
        assertEquals(ctx.getColor(R.color.squirrel_light), bg(header));
        colour(R.color.BLACK, header, services_category_title);
        colour(R.color.BLACK, header, service_name);
        // Registering only around the click keeps the subscriber scoped to this tap.
        EventBus.getDefault().register(this);
        tiny.getChildAt(0).performClick();
        EventBus.getDefault().unregister(this);
        assertEquals("s-6", event.getBundle().getString("id"));
    }

    // LIN: its own title and categories; not Westfield: centre colour with white text, other font; no VIP badge in loyalty
    @Test
    public void otherCentreRows() throws Exception {
        RecyclerView rv = list("LIN");
        assertEquals("Services at Lindenhof Galerie", title());
        assertEquals(Arrays.asList("Loyalty services", "VIP lounge", "Family services", "Mobility"), titles(rv));
        View vip = row(rv, 1), header = row(rv, 0);
        // The expected centre colour as an int, compared with the ColorDrawable colour read by bg.
        int centre = Color.parseColor("#1E5AA8");
        assertEquals(centre, bg(vip));
        colour(R.color.WHITE, vip, services_category_title);
        View cell = cells(vip, classic_services_container).getChildAt(0);
        colour(R.color.WHITE, cell, service_name);
        assertSame(ResourcesCompat.getFont(ctx, R.font.icon_services_no_westfield), text(cell, textview_icon_service).getTypeface());
        assertEquals(centre, bg(header));
        colour(R.color.WHITE, header, services_category_title);
        colour(R.color.WHITE, header, service_name);
        assertEquals(View.GONE, header.findViewById(service_vip).getVisibility());
        // Setting one line first lets the later assert show that bind restores the unlimited
        // default, Integer.MAX_VALUE.
        text(vip, services_category_title).setMaxLines(1);
        ((ServiceCategoryViewHolder) rv.findViewHolderForAdapterPosition(1)).bind(new ServiceCategory("x", "Shops", "", false, List.of()));
        assertNull(vip.getBackground()); // recycled for a plain category: layout colours, all lines
        colour(R.color.BLACK, vip, services_category_title);
        assertEquals(Integer.MAX_VALUE, text(vip, services_category_title).getMaxLines());
    }

    // Header re-bound to a plain category: layout colours, only the new cells, VIP badge for isFid, logo from visualOff else visualOn
    @Test
    public void headerRebind() throws Exception {
        // Re-binds the header holder of LIN's list in place.
        ServiceCategoryHeaderViewHolder holder = (ServiceCategoryHeaderViewHolder) list("LIN").findViewHolderForAdapterPosition(0);
        // bad names an image the test expects the server not to serve. a pairs it with png and b
        // gives png alone, so both logos should still load.
        String png = "http://localhost:8089/images/service.png", bad = "http://localhost:8089/images/none.png";
        holder.bind(new Category("Shops", null, Arrays.asList(new Service("a", "A", bad, png, true),
                new Service("b", "B", png, null, false), new Service("c", "C", null, null, false), new Service("d", "D", null, null, true))));
        assertEquals("Shops", holder.title.getText().toString());
        assertNull(holder.itemView.getBackground());
        colour(R.color.BLACK, holder.itemView, services_category_title);
        ViewGroup classic = cells(holder.itemView, classic_services_container), tiny = cells(holder.itemView, tiny_services_container);
        // Of the four services, the first three fill the classic container and d goes to the tiny
        // one.
        assertEquals(3, classic.getChildCount());
        assertEquals(1, tiny.getChildCount());
        // The badge follows the last constructor argument: a and d are true and show it, while b
        // is false and hides it.
        assertEquals(View.VISIBLE, classic.getChildAt(0).findViewById(service_vip).getVisibility());
        assertEquals(View.GONE, classic.getChildAt(1).findViewById(service_vip).getVisibility());
        assertEquals(View.VISIBLE, tiny.getChildAt(0).findViewById(service_vip).getVisibility());
        ImageView a = classic.getChildAt(0).findViewById(service_logo), b = classic.getChildAt(1).findViewById(service_logo);
        // Logos load asynchronously, so the test idles the looper until both drawables are set.
        await(() -> a.getDrawable() != null && b.getDrawable() != null);
        // Checks that a shows the decoded png, which is 16 pixels wide.
        assertEquals(16, ((BitmapDrawable) a.getDrawable()).getBitmap().getWidth());
    }
}
