/** A source of bytes; {@link InflateInputStream} implements it. Nothing calls through it. */
public interface DataSource {
}
