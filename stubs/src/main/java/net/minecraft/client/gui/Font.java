// Stand-in for Minecraft's net.minecraft.client.gui.Font: the text renderer (it measures nothing here).
package net.minecraft.client.gui;

public class Font {
}
