/*
 * Gson fills the fields by name from the JSON keys, so mobile_number must keep the API's spelling.
 */
package com.brinozo.bus_driver.model;

/**
 * A student's guardian, as the bus API sends it.
 */
public class Guardian {

    private String name;
    private String mobile_number;

    public String getName() {
        return name;
    }

    public String getMobile_number() {
        return mobile_number;
    }
}
