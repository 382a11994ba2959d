// Stand-in for Minecraft's net.minecraft.client.gui.layouts.LinearLayout: children in a row or a column.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;

public class LinearLayout implements LayoutElement {
    private final boolean vertical;
    private final List<LayoutElement> children = new ArrayList<>();
    private int spacing;
    private int x;
    private int y;

    private LinearLayout(boolean vertical) {
        this.vertical = vertical;
    }

    public static LinearLayout vertical() {
        return new LinearLayout(true);
    }

    public static LinearLayout horizontal() {
        return new LinearLayout(false);
    }

    public LinearLayout spacing(int spacing) {
        this.spacing = spacing;
        return this;
    }

    public <T extends LayoutElement> T addChild(T child) {
        this.children.add(child);
        return child;
    }

    @Override
    public void setX(int x) {
        // Each move lays every child out again at once, while Minecraft's layouts compute
        // positions in arrangeElements.
        this.x = x;
        arrange();
    }

    @Override
    public void setY(int y) {
        this.y = y;
        arrange();
    }

    private void arrange() {
        int offset = 0;
        for (LayoutElement child : this.children) {
            child.setX(this.vertical ? this.x : this.x + offset);
            child.setY(this.vertical ? this.y + offset : this.y);
            offset += (this.vertical ? child.getHeight() : child.getWidth()) + this.spacing;
        }
    }

    @Override
    public int getWidth() {
        return extent(!this.vertical);
    }

    @Override
    public int getHeight() {
        return extent(this.vertical);
    }

    private int extent(boolean alongChildren) {
        int total = 0;
        for (LayoutElement child : this.children) {
            int size = this.vertical ? child.getHeight() : child.getWidth();
            int across = this.vertical ? child.getWidth() : child.getHeight();
            total = alongChildren ? total + size + (total > 0 ? this.spacing : 0) : Math.max(total, across);
        }
        return total;
    }

    @Override
    public void visitWidgets(Consumer<AbstractWidget> visitor) {
        this.children.forEach(child -> child.visitWidgets(visitor));
    }
}
