/*
 * A contact that pairs a display name with a phone number and a numeric id; because it is
 * Serializable, it can be passed or stored as a whole.
 */
package com.brilaro.twicall.model;

import java.io.Serializable;

public class Person implements Serializable {

    long id;
    String personName;
    String telNo;

    public Person(String personName, String telNo) {
        // Person does not override hashCode, so the id is the identity hash widened to long; it
        // changes between runs, and only the three-argument constructor restores a known id.
        this.id         = hashCode();
        this.personName = personName;
        this.telNo      = telNo;
    }

    public Person(String telNo) {
        this.id         = hashCode();
        this.personName = "Unknown";
        this.telNo      = telNo;
    }

    public Person(long id, String personName, String telNo) {
        this.id         = id;
        this.personName = personName;
        this.telNo      = telNo;
    }

    public long getId() {
        return id;
    }

    public String getPersonName() {
        return personName;
    }

    public String getTelNo() {
        return telNo;
    }
}
