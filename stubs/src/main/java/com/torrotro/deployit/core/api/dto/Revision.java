// Stand-in for the server's client library: written for this project from the CLI's calls.
package com.torrotro.deployit.core.api.dto;

import java.io.Serializable;

import org.joda.time.DateTime;

public class Revision implements Serializable {
    private final String name;
    private final DateTime date;

    public Revision(String name, DateTime date) {
        this.name = name;
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public DateTime getDate() {
        return date;
    }

    @Override
    public String toString() {
        return name + " " + date;
    }
}
