/*
 * Empty marker type for ScrollTask's public constructor; EmoticonPane passes null.
 */
package melmerix;

public final class ScrollTaskToken {}
