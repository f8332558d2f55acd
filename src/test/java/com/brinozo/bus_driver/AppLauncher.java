/*
 * Launches the activity with setup(), then keeps running the main looper until the progress bar is
 * found and no longer visible. Reply callbacks run only when the looper is idled, so the loop is
 * what lets them arrive. It then walks every pager page. Student tabs are printed one bound row at
 * a time, together with whichever batch buttons or empty text are shown. The contact tab is
 * recognised by having no list and prints its three fields.
 */
package com.brinozo.bus_driver;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brinozo.bus_driver.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs MainActivity under Robolectric against the bus API at ApiUtils.BASE_URL and
 * prints what each tab shows. Not part of the test run; README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws InterruptedException {
        // setup() runs the activity through create, start and resume, which starts the settings
        // call.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View progressBar = null;
        // Capped at 500 rounds of about 20 ms, so it gives up after roughly ten seconds. The bar
        // is looked up again each round because it is missing until the pager's first tab view
        // exists.
        for (int i = 0; i < 500 && (progressBar == null || progressBar.getVisibility() == View.VISIBLE); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
            progressBar = activity.findViewById(R.id.progressBar);
        }
        FragmentPagerAdapter tabs = (FragmentPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
        for (int tab = 0; tab < tabs.getCount(); tab++) {
            // The pager keeps all three tabs alive, so each one has a view once loading has
            // finished.
            View view = tabs.getItem(tab).getView();
            System.out.println("== " + tabs.getPageTitle(tab));
            RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
            // Only the contact tab lacks a recyclerView, so its three text fields are printed
            // instead of rows.
            if (recyclerView == null) {
                System.out.println(texts(view, R.id.contact2, R.id.mail, R.id.address));
                continue;
            }
            for (int position = 0; position < recyclerView.getAdapter().getItemCount(); position++) {
                // Binds every position into a fresh holder of view type 0, so rows that are off
                // screen are printed too.
                RecyclerView.ViewHolder holder = recyclerView.getAdapter().createViewHolder(recyclerView, 0);
                recyclerView.getAdapter().bindViewHolder(holder, position);
                System.out.println(texts(holder.itemView, R.id.name, R.id.class_section, R.id.Address, R.id.father_name,
                        R.id.father_contact_no, R.id.studentAction));
            }
            // isShown() also checks the parents, so buttons inside a hidden container are skipped.
            for (int id : new int[] {R.id.pickAll, R.id.dropAll, R.id.emptyText})
                if (view.findViewById(id).isShown())
                    System.out.println(texts(view, id));
        }
    }

    /**
     * Joins the texts with " | ". Each id must name a TextView, or the cast fails.
     */
    private static String texts(View view, int... ids) {
        StringBuilder texts = new StringBuilder();
        for (int id : ids)
            texts.append(texts.length() > 0 ? " | " : "").append(((TextView) view.findViewById(id)).getText());
        return texts.toString();
    }
}
