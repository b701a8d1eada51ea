/*
 * Immutable record of a stored item, identified by id and name, with file details, scale, ratio,
 * an enabled flag and a timestamp. It holds no database reference, so both lookup methods take a
 * LocalDatabase from the caller and query it with this item's own keys.
 */
package app.model;

import app.database.LocalDatabase;

import app.document.model.ArticleColor;
import app.document.model.Color;

public class TopSellingArticle {
 private final int id;
 private final String name;
 private final String mimeType;
 private final String parentId;
 private final String path;
 private final float scale;
 private final double ratio;
 private final boolean enabled;
 private final long timestamp;


 public TopSellingArticle(int id, String name, String mimeType, String parentId,
                   String path, float scale, double ratio, boolean enabled, long timestamp) {
  this.id = id;
  this.name = name;
  this.mimeType = mimeType;
  this.parentId = parentId;
  this.path = path;
  this.scale = scale;
  this.ratio = ratio;
  this.enabled = enabled;
  this.timestamp = timestamp;
 }

 public int getId() {
  return id;
 }

 public float getScale() {
  return scale;
 }

 public String getName() {
  return name;
 }

 public String getMimeType() {
  return mimeType;
 }

 /**
  * Queries by name alone, so items that share a name get the same Color back.
  */
 public Color findByName(LocalDatabase attachmentStore) {
   return attachmentStore.findByKey2(name);
 }
 /**
  * Unlike findByName, this passes id as well as name, to getMatch.
  */
 public ArticleColor findByIdAndName(LocalDatabase attachmentStore){
  return attachmentStore.getMatch(id,name);
 }

 public String getParentId() {
  return parentId;
 }


 public long getTimestamp() {
  return timestamp;
 }

 public double getRatio() {
  return ratio;
 }

 public String getPath() {
  return path;
 }

 public boolean isEnabled() {
  return enabled;
 }
}
