/**
 * The shared values of one sprite type, which GameLevel.loadLevel reads from the stage file.
 */
public class SpriteType {
	/**
	 * Packs the sheet anchor as setBounds takes it, anchorX + anchorY * 256.
	 */
	public int anchor;
	/**
	 * Lives that a scored sprite of this type gives.
	 */
	public byte lifeGain;
	/**
	 * Lives that touching a sprite of this type costs.
	 */
	public byte damage;
	/**
	 * Score that a hit creature or a collected item is worth. Zero takes no hits.
	 */
	public byte scoreGain;
	public byte width;
	public byte height;
	public byte frameCount;
	/**
	 * 0 makes a plain Sprite, 1 a Player that patrols, 2 a Player that stays, and 3 is the spare
	 * projectile type.
	 */
	public byte category;
	/**
	 * The row of Sprite.animTable that plain sprites animate on.
	 */
	public byte animRow;

	public SpriteType(GameLevel gameLevel) {
	}
}
