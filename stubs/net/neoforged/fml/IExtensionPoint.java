// Stand-in for FML's IExtensionPoint: marker of the extensions a ModContainer keeps.
package net.neoforged.fml;

public interface IExtensionPoint {
}
