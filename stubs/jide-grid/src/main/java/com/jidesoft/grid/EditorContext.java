// Stand-in for the JIDE Grids class of the same name: names the kind of editor a cell wants.
package com.jidesoft.grid;

public class EditorContext {
    private final String name;

    public EditorContext(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EditorContext other && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
