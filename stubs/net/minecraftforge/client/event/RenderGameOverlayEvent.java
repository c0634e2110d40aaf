// Stand-in for Forge's RenderGameOverlayEvent (Minecraft Forge 1.12.2): only the debug text event.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

public class RenderGameOverlayEvent {

    /** Posted while the HUD text is drawn; the F3 screen's lines are in these lists. */
    public static class Text extends RenderGameOverlayEvent {
        private final ArrayList<String> left;
        private final ArrayList<String> right;

        /**
         * Forge's constructor also takes a parent event; this one has none.
         */
        public Text(ArrayList<String> left, ArrayList<String> right) {
            this.left = left;
            this.right = right;
        }

        public ArrayList<String> getLeft() {
            return left;
        }

        public ArrayList<String> getRight() {
            return right;
        }
    }
}
