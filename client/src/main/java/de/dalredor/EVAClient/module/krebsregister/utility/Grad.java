/*
 * Plain mutable holder for one severity grade of a side effect: a grade string and its name. Both
 * stay null until their setters are called.
 */
package de.dalredor.EVAClient.module.krebsregister.utility;

/**
 * Ein Schweregrad einer Nebenwirkung (MedDRA/CTCAE): Grad und Beschreibung.
 */
public class Grad {

    private String grad;
    private String name;

    public String getGrad() {
        return grad;
    }

    public void setGrad(String grad) {
        this.grad = grad;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
