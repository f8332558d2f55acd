/*
 * Gson fills every field by name from the API's JSON. Only the current location can be changed
 * afterwards. Identity rests on id alone, so list lookups and removals match by id.
 */
package com.brinozo.bus_driver.model;

import java.util.Objects;

/**
 * A student as the bus API sends it. Two students are equal when their ids are, so the server's
 * copy of a student finds the one in the list.
 */
public class Student {

    /**
     * Boxed, so it may be null. Two students that both have a null id compare equal.
     */
    private Integer id;
    private String name;
    private String image;
    /**
     * The field name is the JSON key, and the test data sends "classs" as well.
     */
    private String classs;
    private String address;
    private Guardian guardian;
    private String current_location;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getClasss() {
        return classs;
    }

    public String getAddress() {
        return address;
    }

    public Guardian getGuardian() {
        return guardian;
    }

    public String getCurrent_location() {
        return current_location;
    }

    public void setCurrent_location(String current_location) {
        this.current_location = current_location;
    }

    @Override
    public boolean equals(Object o) {
        // A copy whose location is BUS still equals the list entry at HOME with the same id,
        // because no other field is compared.
        return o instanceof Student && Objects.equals(id, ((Student) o).id);
    }

    @Override
    public int hashCode() {
        // Kept in step with equals. A null id hashes to 0.
        return Objects.hashCode(id);
    }
}
