package config;

/** A billing client setting given to the builder; kind 4 enables pending purchases. */
public class BuilderConfig {
    public final int kind;

    public BuilderConfig(int kind) {
        this.kind = kind;
    }
}
