/* Stand-in for the storage add-on's device component description: id and name. */
package com.me.opstor.common.metadata.device;

public class Component {
    private final long id;
    private final String name;

    public Component(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
