// Stand-in for Minecraft's net.minecraft.client.gui.layouts.HeaderAndFooterLayout: a title, contents and a footer row
// laid out down a screen.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class HeaderAndFooterLayout {
    /**
     * Fixed here, while Minecraft's layout lets the header and footer heights be set.
     */
    private static final int HEADER_HEIGHT = 33;
    private static final int FOOTER_HEIGHT = 33;

    private final Screen screen;
    private final List<LayoutElement> contents = new ArrayList<>();
    private final List<LayoutElement> footer = new ArrayList<>();

    public HeaderAndFooterLayout(Screen screen) {
        this.screen = screen;
    }

    /** The title is drawn in the header; the stand-in draws no text. */
    public void addTitleHeader(Component title, Font font) {
    }

    public <T extends LayoutElement> T addToContents(T element) {
        this.contents.add(element);
        return element;
    }

    public <T extends LayoutElement> T addToFooter(T element) {
        this.footer.add(element);
        return element;
    }

    public void visitWidgets(Consumer<AbstractWidget> visitor) {
        this.contents.forEach(element -> element.visitWidgets(visitor));
        this.footer.forEach(element -> element.visitWidgets(visitor));
    }

    public void arrangeElements() {
        int y = HEADER_HEIGHT;
        for (LayoutElement element : this.contents) {
            element.setX((this.screen.width - element.getWidth()) / 2);
            element.setY(y);
            y += element.getHeight();
        }
        for (LayoutElement element : this.footer) {
            element.setX((this.screen.width - element.getWidth()) / 2);
            element.setY(this.screen.height - FOOTER_HEIGHT + (FOOTER_HEIGHT - element.getHeight()) / 2);
        }
    }
}
