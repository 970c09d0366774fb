package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * A city of the registration city list, parsed by Gson from API/core/GetRegistrationCityList.
 * The spinner shows toString(), which is the name.
 */
public class City {

    @SerializedName("name")
    private String name;

    @SerializedName("id")
    private String id;

    public City(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
