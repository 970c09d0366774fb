package com.fentenex.core.model;

/**
 * A country or state entry of the registration spinners, built from the "name|code[|dial code]"
 * string arrays. The spinner shows toString(), which is the name.
 */
public class Country {

    private String name;
    private String code;
    private String dialCode;

    public Country(String name, String code) {
        this.name = name;
        this.code = code;
    }

    /**
     * dialCode is the third field of the array entry. No screen reads it.
     */
    public Country(String name, String code, String dialCode) {
        this.name = name;
        this.code = code;
        this.dialCode = dialCode;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return name;
    }
}
