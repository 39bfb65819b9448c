/*
 * Registers the AndroidX FileProvider unchanged under its own class, with no added behavior.
 */
package galnono.launcher.component.box;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
