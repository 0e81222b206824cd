/*
 * Android Canvas subclass whose constructor only calls the base no-argument constructor.
 */
package jp.co.dalvozo.keitype;

public class Canvas extends android.graphics.Canvas {

    public Canvas(android.graphics.Canvas canvas) {
        super();
    }

}
