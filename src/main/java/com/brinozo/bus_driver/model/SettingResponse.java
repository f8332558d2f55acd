/*
 * Gson fills these fields by name when parsing, and Helper writes them out under the same names,
 * so renaming a field changes both the parse and the stored form.
 */
package com.brinozo.bus_driver.model;

/**
 * The school's contact settings, as the bus API sends them.
 */
public class SettingResponse {

    private String mobile_number;
    private String email;
    private String address;

    public String getMobile_number() {
        return mobile_number;
    }

    public String getEmail() {
        return email;
    }

    public String getAddress() {
        return address;
    }
}
