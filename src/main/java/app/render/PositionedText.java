/*
 * Holds a label's position, size, name, rotation and gravity. The constructor translates two raw
 * codes once: alignment becomes a Paint.Align ordinal and a size code becomes a text size. Getters
 * return only the translated values.
 */
package app.render;

import android.graphics.Paint;

public class PositionedText {
 private String label;
 private int x;
 private int y;
 private int width;
 private int height;
 private int align;
 private int textSize;
 private String name;
 private int rotation;
 private int gravity;

 public PositionedText(String label, int x, int y, int width, int height, String name, int align, int textSize, int rotation, int gravity) {
  this.label = label;
  this.x = x;
  this.y = y;
  this.width = width;
  this.height = height;
  this.name = name;
  this.align = convertAlign(align);
  this.textSize = convertTextSize(textSize);
  this.rotation = rotation;
  this.gravity = gravity;
 }

 public int getAlign() {
  return align;
 }



 public int getX() {
  return x;
 }

 public int getY() {
  return y;
 }

 public int getGravity() {
  return gravity;
 }

 public  String getName() {
  return name;
 }

 public int getHeight() {
  return height;
 }

 public int getWidth() {
  return width;
 }

 public int getTextSize() {
  return textSize;
 }

 public String getLabel() {
  return label;
 }
 public int getRotation() {
  return rotation;
 }

 /**
  * 0 maps to CENTER, 2 to RIGHT, and 1 or any other code to LEFT; because the ordinal is stored,
  * readers map it back with Paint.Align.values().
  */
 private int convertAlign(int align) {
  switch (align) {
   case 0:
    return Paint.Align.CENTER.ordinal();
   case 2:
    return Paint.Align.RIGHT.ordinal();
   default:
    return Paint.Align.LEFT.ordinal();
  }
 }

 /**
  * 1 gives 13, 2 gives 16, -1 gives 7, and any other code, 0 included, gives 10.
  */
 private int  convertTextSize(int textSize) {
  switch (textSize) {
   case 1:
    return 13;
   case 2:
    return  16;
   case -1:
    return 7;
   default:
    return 10;
  }
 }
}
