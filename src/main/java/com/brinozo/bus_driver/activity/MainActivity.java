/*
 * Fetches the school's settings with the stored api key and saves them when the call succeeds.
 * Once that call ends, in any way, it builds a three-page pager and only then fetches the students
 * into one list that both student tabs were given. When the students call ends, successful or not,
 * each student tab is told loading is done. The activity is also the tabs' listener: a change
 * reported by one tab is passed to both, and a bus status change is sent to the API with its reply
 * ignored.
 */
package com.brinozo.bus_driver.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.brinozo.bus_driver.R;
import com.brinozo.bus_driver.fragment.ContactFragment;
import com.brinozo.bus_driver.fragment.StudentsFragment;
import com.brinozo.bus_driver.helper.Helper;
import com.brinozo.bus_driver.helper.SharedPreferenceUtil;
import com.brinozo.bus_driver.model.SettingResponse;
import com.brinozo.bus_driver.model.Student;
import com.brinozo.bus_driver.network.ApiUtils;
import com.brinozo.bus_driver.network.BusService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Loads the school's settings, then shows three tabs (all students, students on the bus, contact)
 * and loads the students that both student tabs share.
 */
public class MainActivity extends FragmentActivity implements StudentsFragment.StudentUpdateListener {

    /**
     * Indexed by pager position, so the order must match the tabs array built in showTabs.
     */
    private static final String[] TITLES = {"All students", "On bus", "Contact"};

    /**
     * The same list object is passed to both student tabs. The students call appends into it and
     * never replaces it.
     */
    private final ArrayList<Student> students = new ArrayList<>();
    /**
     * Field initialisers run in order, so students is already assigned here. Declaring this array
     * above students would pass null to both tabs.
     */
    private final StudentsFragment[] studentTabs = {
            StudentsFragment.newInstance("all", students),
            StudentsFragment.newInstance("bus", students)
    };

    private SharedPreferenceUtil sharedPreferenceUtil;
    private BusService busService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sharedPreferenceUtil = new SharedPreferenceUtil(this);
        busService = ApiUtils.getClient().create(BusService.class);
        // apiKey() is null when no key has been stored, and the request then goes out without the
        // header.
        busService.getSettings(apiKey()).enqueue(new Callback<SettingResponse>() {
            @Override
            public void onResponse(Call<SettingResponse> call, Response<SettingResponse> response) {
                // A non-success status such as 500 shows the toast and leaves any previously saved
                // settings as they were. Every path ends in showTabs, so the pager is always built
                // once this call ends.
                if (response.isSuccessful())
                    Helper.saveSettings(sharedPreferenceUtil, response.body());
                else
                    loadFailed();
                showTabs();
            }

            @Override
            public void onFailure(Call<SettingResponse> call, Throwable t) {
                loadFailed();
                showTabs();
            }
        });
    }

    private String apiKey() {
        // With no key stored this returns the null default.
        return sharedPreferenceUtil.getStringPreference("api key", null);
    }

    private void loadFailed() {
        Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();
    }

    private void showTabs() {
        // The student tabs are the same instances held in studentTabs, so the fan-out methods
        // below reach the fragments the pager shows. Only the contact tab is created here.
        final Fragment[] tabs = {studentTabs[0], studentTabs[1], new ContactFragment()};
        ViewPager pager = findViewById(R.id.pager);
        // All three stay alive.
        pager.setOffscreenPageLimit(tabs.length - 1);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Hands back the prebuilt instances rather than new ones, so getItem(1) is always
                // studentTabs[1].
                return tabs[position];
            }

            @Override
            public int getCount() {
                return tabs.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TITLES[position];
            }
        });
        // Requested only after the pager is set up. Both callbacks end in doneLoading, so the tabs
        // leave their loading state even when the call fails.
        busService.getStudents(apiKey()).enqueue(new Callback<List<Student>>() {
            @Override
            public void onResponse(Call<List<Student>> call, Response<List<Student>> response) {
                // A successful reply with no body counts as a failure, which keeps null out of
                // addAll.
                if (response.isSuccessful() && response.body() != null)
                    students.addAll(response.body());
                else
                    loadFailed();
                doneLoading();
            }

            @Override
            public void onFailure(Call<List<Student>> call, Throwable t) {
                loadFailed();
                doneLoading();
            }
        });
    }

    /**
     * Only the two student tabs are told; the contact tab is left alone.
     */
    private void doneLoading() {
        for (StudentsFragment tab : studentTabs)
            tab.doneLoading();
    }

    @Override
    public void studentUpdated(Student student) {
        for (StudentsFragment tab : studentTabs)
            tab.updateStudent(student);
    }

    @Override
    public void studentsUpdated(boolean pickAll) {
        for (StudentsFragment tab : studentTabs)
            tab.reFilter();
    }

    @Override
    public void updateBus(boolean onBus) {
        // The one-entry map becomes the body {"onBus":true} or {"onBus":false}. Both callbacks are
        // empty, so neither the reply nor a failure changes anything on screen.
        busService.updateBus(apiKey(), Collections.singletonMap("onBus", onBus)).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }
}
