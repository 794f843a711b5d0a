// Doublure simple (stand-in) de maven-artifact (Apache Maven), fourni au jeu par NeoForge, pas le vrai code : seulement ce que realworld.mod utilise.
package org.apache.maven.artifact.versioning;

/**
 * Empty here, while Maven's interface declares version accessors.
 */
public interface ArtifactVersion {
}
