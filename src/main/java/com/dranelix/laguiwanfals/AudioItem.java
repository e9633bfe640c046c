/*
 * Holds one track's fields as public, mutable values and carries them between components as a
 * Parcelable. equals compares every field, while hashCode uses only uri, title and type, which
 * keeps equal items at equal hashes. getFileName and hasWebUri work on the uri string alone.
 */
package com.dranelix.laguiwanfals;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. Its type tells an asset, a file on the web and a live stream apart; an
 * asset's uri is a file name under the playlist's audio folder, the others' a web address.
 */
public class AudioItem implements Parcelable {

  public enum Type {
    ASSET,
    WEB_FILE,
    LIVE_STREAM;

    public boolean isLiveStream() {
      return this == LIVE_STREAM;
    }
  }

  private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

  public String uri;
  public String title;
  public String description;
  public String artist;
  public String album;
  public String year;
  public Type type;

  public AudioItem(String uri, String title, String description, Type type) {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.type = type;
  }

  /**
   * The item that stands for no track: it has an empty uri and matches no track.
   */
  public static AudioItem empty() {
    return EMPTY;
  }

  public boolean isAsset() {
    return type == Type.ASSET;
  }

  public boolean hasWebUri() {
    return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
  }

  /**
   * Only a file on the web can be downloaded into the cache.
   */
  public boolean isCacheable() {
    // Decided by the address alone: any http or https uri counts, whatever the type.
    return hasWebUri();
  }

  /**
   * The last segment of a path or address, without its query: "http://a.b/c/song.mp3?x=1" gives
   * "song.mp3".
   */
  public static String getFileName(String uri) {
    if (uri == null) {
      return "";
    }
    String path = uri;
    int end = path.indexOf('?');
    if (end >= 0) {
      path = path.substring(0, end);
    }
    // With no slash lastIndexOf gives -1, so the whole string is kept; a trailing slash gives "".
    return path.substring(path.lastIndexOf('/') + 1);
  }

  public static boolean isSame(AudioItem a, AudioItem b) {
    // Objects.equals lets either side be null: two nulls match, one null does not.
    return Objects.equals(a, b);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof AudioItem)) {
      return false;
    }
    AudioItem other = (AudioItem) o;
    return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
        && Objects.equals(description, other.description) && Objects.equals(artist, other.artist)
        && Objects.equals(album, other.album) && Objects.equals(year, other.year)
        && type == other.type;
  }

  @Override
  public int hashCode() {
    // Items that differ only in the other fields share a hash.
    return Objects.hash(uri, title, type);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(uri);
    out.writeString(title);
    out.writeString(description);
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
    // The enum is written by its name, so createFromParcel must read everything in exactly this
    // order.
    out.writeString(type.name());
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      // Arguments are evaluated left to right, so uri, title and description are read in the order
      // written; type is read last and set afterwards.
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      item.type = Type.valueOf(in.readString());
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
