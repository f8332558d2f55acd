/*
 * Gson turns this into the body of a PUT. With the two-argument constructor students stays null,
 * and Gson leaves null fields out by default, so a single update sends only
 * {"location":...,"status":...}.
 */
package com.brinozo.bus_driver.model;

import java.util.ArrayList;

/**
 * Body of an update: the new location and status, for one student or for the listed students.
 */
public class StudentUpdateRequest {

    private String location;
    private String status;
    private ArrayList<Student> students;

    public StudentUpdateRequest(String location, String status) {
        this.location = location;
        this.status = status;
    }

    public StudentUpdateRequest(String location, String status, ArrayList<Student> students) {
        this(location, status);
        this.students = students;
    }
}
