/*
 * Stand-in for a Flutter renderer class that holds a static option flag; MainActivity turns it on
 * before the activity is created. No renderer runs behind it.
 */
package io.flutter.embedding.engine.renderer;

public final class e {
    public static boolean i;
}
