/*
 * Holds one name, fixed at construction and read only within the package.
 */
package ads.provider;

/**
 * Carries the name an AdFormat is built from.
 */
public final class AdFormatBuilder {
  final String name;

  public AdFormatBuilder(String name) {
    this.name = name;
  }
}
