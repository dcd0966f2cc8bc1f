/**
 * Empty type; an instance is SpriteState's public constructor's second argument.
 */
public final class SpriteStateMarker {}
