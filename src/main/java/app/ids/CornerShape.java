/*
 * Two corner shapes a caller can choose from: a circle or a rounded rectangle.
 */
package app.ids;

public enum CornerShape {
    CIRCLE,
    ROUNDED_RECTANGLE
}
