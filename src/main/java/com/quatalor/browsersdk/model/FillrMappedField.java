package com.quatalor.browsersdk.model;

/**
 * A form field and the profile path the mapping service gave it (null when none).
 */
public class FillrMappedField {
    private final String id;
    private final String name;
    private final String path;
    private final String placeholder;

    public FillrMappedField(String id, String name, String path, String placeholder) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.placeholder = placeholder;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getPlaceholder() {
        return placeholder;
    }
}
