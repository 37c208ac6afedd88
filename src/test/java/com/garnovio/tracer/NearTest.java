/*
 * Checks the near tab against a local place search. A first page of places comes back nearest
 * first. Category buttons and horizontal swipes change the shown list and highlight its icon,
 * while mostly vertical drags leave it alone. Reaching the end of a full page loads just one more
 * page. Without a position no search is made, and without a network a toast appears.
 */
package com.garnovio.tracer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** Places around the phone, against the stand-in place search (stubs/server.py) on this machine. */
@RunWith(Start.Host.class)
public class NearTest {
	private TracerActivity activity;

	private ListView list(int index) {
		// The flipper holds one ListView per category, so the index is the category's position.
		return (ListView) ((ViewFlipper) activity.mainflater.findViewById(R.id.viewflipper)).getChildAt(index);
	}

	private int shown() {
		return ((ViewFlipper) activity.mainflater.findViewById(R.id.viewflipper)).getDisplayedChild();
	}

	/** The places a list holds (its footer left out), once it holds at least min. */
	private String[] names(int index, int min) {
		// The adapter counts the load-more footer as an item, hence the minus one.
		assertTrue(Start.await(() -> list(index).getAdapter().getCount() - 1 >= min));
		String[] names = new String[list(index).getAdapter().getCount() - 1];
		for (int i = 0; i < names.length; i++) {
			// Each place is a Map keyed by nearname, neardistance and neartelephone.
			names[i] = (String) ((Map) list(index).getAdapter().getItem(i)).get("nearname");
		}
		return names;
	}

	private String icon(int id) {
		return Start.drawable((ImageView) activity.mainflater.findViewById(id));
	}

	@Test
	public void nearTabListsRepastPlacesNearestFirst() {
		activity = Start.open("1001", "13800000001", "39.9087,116.3975");
		Start.step("near");
		String[] names = names(0, 10);
		assertEquals(10, names.length);
		assertEquals("美食1号", names[0]);
		assertEquals("美食10号", names[9]);
		// The first result carries a formatted distance text and its phone number.
		assertEquals("距您133.0m", ((Map) list(0).getAdapter().getItem(0)).get("neardistance"));
		assertEquals("010-60000001", ((Map) list(0).getAdapter().getItem(0)).get("neartelephone"));
		assertEquals(0, shown());
	}

	@Test
	public void categoryButtonsAndSwipesSwitchTheListButVerticalDragsDoNot() {
		activity = Start.open("1001", "13800000001", "39.9087,116.3975");
		Start.step("near");
		names(0, 10);
		Start.step("gas");
		assertEquals("示例加油站", names(1, 2)[0]);
		assertEquals(1, shown());
		assertEquals("near_gas_yellow", icon(R.id.gasimg));
		// A swipe from x 300 to x 20 moves left, so VfTouchListener picks the next list, 2.
		Start.step("swipe");
		assertEquals("示例银行", names(2, 1)[0]);
		assertEquals(2, shown());
		assertEquals("near_bank_yellow", icon(R.id.bankimg));
		assertEquals("near_gas_white", icon(R.id.gasimg));
		Start.step("swipeback");
		assertEquals(1, shown());
		// The drag moves 20 px sideways and 250 px down; the move is taller than it is wide, so
		// VfTouchListener ignores it.
		Start.drag(list(1), 100, 300, 120, 50);
		Start.settle(100);
		assertEquals(1, shown());
	}

	@Test
	public void scrollingToTheEndOfAFullPageLoadsTheNextPageOnly() {
		activity = Start.open("1001", "13800000001", "39.9087,116.3975");
		Start.step("near");
		names(0, 10);
		View loadmore = list(0).findViewById(R.id.bt_load);
		assertEquals(View.VISIBLE, loadmore.getVisibility());
		// Start's "end" step selects the last row and drags a little, which triggers the next page
		// load.
		Start.step("end");
		Start.settle(1200);
		String[] names = names(0, 12);
		assertEquals("美食12号", names[11]);
		// The farther place that a third page would bring does not appear, so only one page was
		// loaded.
		assertFalse(java.util.Arrays.asList(names).contains("远郊美食"));
		// The footer is hidden once a page comes back with fewer places than a full one.
		assertEquals(View.GONE, loadmore.getVisibility());
		Start.step("end");
		Start.settle(1500);
		// A second scroll to the end adds nothing.
		assertEquals(12, names(0, 12).length);
	}

	@Test
	public void withoutNetworkAToastSaysSoAndWithoutPositionNothingIsAsked() {
		activity = Start.open("1001", "13800000001", null);
		Start.step("near");
		Start.settle(500);
		// With no position stored, only the footer is left in the list.
		assertEquals(0, list(0).getAdapter().getCount() - 1);
		// With no active network, TracerActivity.isNetworkConnected returns false.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Start.step("gas");
		// The same text TracerServer shows when a request fails.
		assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
	}
}
