/* Stand-in for Paper's API (no registry serves it here); not the real Paper. */
package org.bukkit.util;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Transformation {
    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;
    /**
     * Stores the four arguments with no null checks, whereas Bukkit's constructor rejects a null
     * argument with IllegalArgumentException.
     */
    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) { this.translation = translation; this.leftRotation = leftRotation; this.scale = scale; this.rightRotation = rightRotation; }
    public Vector3f getTranslation() { return translation; }
    public Quaternionf getLeftRotation() { return leftRotation; }
    public Vector3f getScale() { return scale; }
    public Quaternionf getRightRotation() { return rightRotation; }
    @Override public boolean equals(Object o) { return o instanceof Transformation t && t.translation.equals(translation) && t.leftRotation.equals(leftRotation) && t.scale.equals(scale) && t.rightRotation.equals(rightRotation); }
    @Override public int hashCode() { return java.util.Objects.hash(translation, leftRotation, scale, rightRotation); }
}
