package app.speech;

/**
 * The idle state; {@link #INSTANCE} is the shared instance.
 */
public final class IdleState implements TranscribeEvent {
    public static final IdleState INSTANCE = new IdleState();

    @Override
	public boolean equals(Object obj) { return obj == this || obj instanceof IdleState; }

    /**
     * A fixed hash stays consistent with equals, which treats every IdleState as equal.
     */
    @Override
	public int hashCode() { return 1527205369; }

    @Override
	public String toString() { return "Idle"; }
}
