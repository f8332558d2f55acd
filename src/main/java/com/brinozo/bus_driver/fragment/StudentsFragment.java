/*
 * Lists a bus's students under one of two filters and sends pick and drop status changes to the
 * server. newInstance sets filterType and the student list. The host calls doneLoading when the
 * data is ready, and reFilter copies either all students or only those on the bus into
 * studentsFilter, the list the StudentAdapter shows. A card's button sends one update through
 * updateStatus, while the pick-all and drop-all buttons send batch updates for students at school
 * or on the bus. Results go to the host activity through StudentUpdateListener, and updateStudent
 * puts a changed student back into the list.
 */
package com.brinozo.bus_driver.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.brinozo.bus_driver.R;
import com.brinozo.bus_driver.adapter.StudentAdapter;
import com.brinozo.bus_driver.helper.SharedPreferenceUtil;
import com.brinozo.bus_driver.model.Student;
import com.brinozo.bus_driver.model.StudentUpdateRequest;
import com.brinozo.bus_driver.network.ApiUtils;
import com.brinozo.bus_driver.network.BusService;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StudentsFragment extends Fragment {

    /**
     * studentUpdated gets the student the server returned after a single update. studentsUpdated
     * gets true after a batch pick and false after a batch drop. updateBus is called before a
     * pick, with true when picking from home and false when picking from school.
     */
    public interface StudentUpdateListener {
        void studentUpdated(Student student);
        void studentsUpdated(boolean pickAll);
        void updateBus(boolean onBus);
    }
    /**
     * Set in onAttach and cleared in onDetach; every network callback checks it first, so a
     * response that arrives after detach does not touch the views.
     */
    private StudentUpdateListener mCallback;

    /**
     * "all" shows every student plus the batch buttons; any other value shows only students whose
     * location is "BUS".
     */
    private String filterType;
    /**
     * studentsAll is the list passed to newInstance; studentsFilter belongs to the adapter, so it
     * is cleared and refilled in place, never reassigned.
     */
    private ArrayList<Student> studentsAll, studentsFilter;
    private RecyclerView recyclerView;
    private StudentAdapter studentAdapter;
    private ProgressBar progressBar;
    private Button pickAll, dropAll;
    private ProgressBar pickAllProgress, dropAllProgress;
    private TextView emptyText;
    private View studentActionAllContainer;
    /**
     * Records that doneLoading ran before the view existed, so onViewCreated can run it again.
     */
    private boolean loaded;

    private SharedPreferenceUtil sharedPreferenceUtil;
    private BusService busService;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Turns a host that does not implement the interface into an error with a clear
            // message as soon as the fragment attaches.
            mCallback = (StudentUpdateListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement StudentUpdateListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferenceUtil = new SharedPreferenceUtil(getContext());
        busService = ApiUtils.getClient().create(BusService.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recycler_view, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        progressBar = view.findViewById(R.id.progressBar);
        emptyText = view.findViewById(R.id.emptyText);
        pickAll = view.findViewById(R.id.pickAll);
        dropAll = view.findViewById(R.id.dropAll);
        pickAllProgress = view.findViewById(R.id.pickAllProgress);
        dropAllProgress = view.findViewById(R.id.dropAllProgress);
        studentActionAllContainer = view.findViewById(R.id.studentActionAllContainer);
        // Hidden until doneLoading decides whether the batch buttons apply.
        studentActionAllContainer.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // A new list is made each time the view is created, and the new adapter is bound to it.
        studentsFilter = new ArrayList<>();
        studentAdapter = new StudentAdapter(getContext(), studentsFilter, new StudentAdapter.StudentClickListener() {
            @Override
            public void onStudentClick(int index) {
                Student student = studentsFilter.get(index);
                // From HOME or SCHOOL the student is picked onto the bus. From BUS, a student
                // whose flag is false is dropped at SCHOOL and the flag becomes true, so the next
                // drop goes to HOME and sets it back to false. The flag flips at once, whatever
                // the server answers. An unknown location only rebinds the row, which hides its
                // spinner.
                switch (student.getCurrent_location()) {
                    case "HOME":
                        mCallback.updateBus(true);
                        updateStatus(student.getId(), new StudentUpdateRequest("BUS", "PICKED"));
                        break;
                    case "SCHOOL":
                        mCallback.updateBus(false);
                        updateStatus(student.getId(), new StudentUpdateRequest("BUS", "PICKED"));
                        break;
                    case "BUS":
                        // The key is the id followed by "fromschool"; for id 12 that is
                        // "12fromschool".
                        boolean fromSchool = sharedPreferenceUtil.getBooleanPreference(student.getId() + "fromschool", false);
                        updateStatus(student.getId(), new StudentUpdateRequest(fromSchool ? "HOME" :"SCHOOL", "DROPPED"));
                        sharedPreferenceUtil.setBooleanPreference(student.getId() + "fromschool", !fromSchool);
                        break;
                    default:
                    studentAdapter.notifyItemChanged(index);
                }
            }
        });
        recyclerView.setAdapter(studentAdapter);
        pickAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From School
                ArrayList<Student> studentsToPick = new ArrayList<>();
                // Searches studentsAll, not the filtered rows, so students hidden by the filter
                // are included too.
                for (Student student : studentsAll)
                    if (student.getCurrent_location().equals("SCHOOL")) // From School
                        studentsToPick.add(student);
                if (studentsToPick.isEmpty()) {
                    Toast.makeText(getContext(), "No students to pick from school", Toast.LENGTH_SHORT).show();
                } else {
                    mCallback.updateBus(false);
                    // Turning the button off stops a second batch from being sent while the first
                    // is pending.
                    pickAll.setClickable(false);
                    pickAllProgress.setVisibility(View.VISIBLE);
                    // The stored "api key" preference goes with every request; a null key is sent
                    // as it is.
                    Call<JsonObject> updateStudentsCall = busService.updateStudents(
                            sharedPreferenceUtil.getStringPreference("api key", null),
                            new StudentUpdateRequest("BUS", "PICKED", studentsToPick)
                    );
                    updateStudentsCall.enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            if (mCallback != null) {
                                pickAll.setClickable(true);
                                pickAllProgress.setVisibility(View.INVISIBLE);
                                if (response.isSuccessful()) {
                                    // Update the students sent & notify change
                                    for (Student student : studentsToPick)
                                        student.setCurrent_location("BUS");
                                    mCallback.studentsUpdated(true);
                                    pickAll.setText(R.string.to_school_pick_all);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            if (mCallback != null) {
                                pickAll.setClickable(true);
                                pickAllProgress.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }
            }
        });
        dropAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drop to school
                ArrayList<Student> studentsToDrop = new ArrayList<>();
                // Only students on the bus whose next single drop would be at school (fromschool
                // flag false) are dropped at school; the flag itself is not changed here.
                for (Student student : studentsAll)
                    if (student.getCurrent_location().equals("BUS")) // From Bus
                        if (!sharedPreferenceUtil.getBooleanPreference(student.getId() + "fromschool", false))
                            studentsToDrop.add(student);
                if (studentsToDrop.isEmpty()) {
                    Toast.makeText(getContext(), "No students to drop to school", Toast.LENGTH_SHORT).show();
                } else {
                    // Unlike pick all, this does not call updateBus.
                    dropAll.setClickable(false);
                    dropAllProgress.setVisibility(View.VISIBLE);
                    Call<JsonObject> updateStudentsCall = busService.updateStudents(
                            sharedPreferenceUtil.getStringPreference("api key", null),
                            new StudentUpdateRequest("SCHOOL", "DROPPED", studentsToDrop)
                    );
                    updateStudentsCall.enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            if (mCallback != null) {
                                dropAll.setClickable(true);
                                dropAllProgress.setVisibility(View.INVISIBLE);
                                if (response.isSuccessful()) {
                                    // Update the students sent & notify change
                                    for (Student student : studentsToDrop)
                                        student.setCurrent_location("SCHOOL");
                                    mCallback.studentsUpdated(false);
                                    dropAll.setText(R.string.to_school_drop_all);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            if (mCallback != null) {
                                dropAll.setClickable(true);
                                dropAllProgress.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }
            }
        });
        // Catches up on a doneLoading call that arrived before the view existed.
        if (loaded)
            doneLoading();
    }

    /**
     * Sends one student's new location and status. On success the host receives the returned
     * student, and the row is refreshed only when updateStudent is called with it. On an error
     * response or a network failure, with the fragment still attached, all rows are rebound and a
     * toast is shown. The rebind hides the tapped row's spinner and restores its button from the
     * unchanged data.
     */
    private void updateStatus(Integer id, StudentUpdateRequest studentUpdateRequest) {
        Call<Student> updateStudentCall = busService.updateStudent(
                sharedPreferenceUtil.getStringPreference("api key", null), id,
                studentUpdateRequest
        );
        updateStudentCall.enqueue(new Callback<Student>() {
            @Override
            public void onResponse(Call<Student> call, Response<Student> response) {
                if (response.isSuccessful()) {
                    if (mCallback != null)
                        mCallback.studentUpdated(response.body());
                } else if (mCallback != null) {
                    studentAdapter.notifyDataSetChanged();
                    Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Student> call, Throwable t) {
                if (mCallback != null) {
                    Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                    studentAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Rebuilds the visible rows from studentsAll. For example, students at HOME, BUS and BUS give
     * three rows under "all" and two rows under any other filter.
     */
    public void reFilter() {
        studentsFilter.clear();
        if (filterType.equals("all"))
            studentsFilter.addAll(studentsAll);
        else {
            for (Student student : studentsAll)
                if (student.getCurrent_location().equals("BUS"))
                    studentsFilter.add(student);
        }
        studentAdapter.notifyDataSetChanged();
    }

    /**
     * Called by the host when the data is ready, and again by onViewCreated. Before onCreateView
     * runs, progressBar is null and nothing happens, so reFilter waits until the view exists.
     */
    public void doneLoading() {
        loaded = true;
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            reFilter();
            // The batch buttons show only under the "all" filter and only when there is at least
            // one row.
            studentActionAllContainer.setVisibility(filterType.equals("all") && !studentsFilter.isEmpty() ? View.VISIBLE : View.GONE);
            emptyText.setVisibility(studentsFilter.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Finds the entry with indexOf, so matching follows Student.equals; a student that is not
     * found is ignored. reFilter then rebuilds the rows so the new state shows and the tapped
     * row's spinner is cleared.
     */
    public void updateStudent(Student student) {
        int index = studentsAll.indexOf(student);
        if (index != -1) {
            studentsAll.set(index, student);
            reFilter();
        }
    }

    /**
     * Stores the list by reference, so batch actions that change students here also change the
     * caller's list. These are plain fields, not fragment arguments.
     */
    public static StudentsFragment newInstance(String filterType, ArrayList<Student> students) {
        StudentsFragment studentsFragment = new StudentsFragment();
        studentsFragment.filterType = filterType;
        studentsFragment.studentsAll = students;
        return studentsFragment;
    }
}
