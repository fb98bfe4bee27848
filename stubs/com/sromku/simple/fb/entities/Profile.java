// Stand-in for Simple Facebook's Profile: the signed-in account's names and email.
package com.sromku.simple.fb.entities;

public class Profile {
    private final String firstName, lastName, email;

    public Profile(String firstName, String lastName, String email) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }
}
