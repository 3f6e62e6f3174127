/*
 * A plain mutable bean holding one directory entry's name, unit, extension and email; every field
 * starts null and each setter stores its value as given, with no checks.
 */
package model;

/**
 * A directory entry: a resident, or a person of a commercial department (unit).
 */
public class Resident {

    private String firstName;
    private String lastName;
    private String unit;
    /**
     * Held as text, so a value such as 0300 keeps its leading zero.
     */
    private String extension;
    private String email;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
