package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.TemplateMIDlet;

import org.junit.Test;

/**
 * Plays each part of the game with its keys.
 */
public class GameplayTest
{
    private static int[] pixels(Image image)
    {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    private static boolean same(Image a, Image b)
    {
        return java.util.Arrays.equals(pixels(a), pixels(b));
    }

    /**
     * The leftmost and rightmost x of the pixels of colour rgb in rows top to bottom, or null.
     */
    private static int[] span(Image image, int rgb, int top, int bottom)
    {
        int[] found = null;
        int[] all = pixels(image);
        for (int i = top * image.getWidth(); i < bottom * image.getWidth(); i++)
            if ((all[i] & 0xFFFFFF) == rgb)
            {
                int x = i % image.getWidth();
                found = found == null ? new int[] { x, x } : new int[] { Math.min(found[0], x), Math.max(found[1], x) };
            }
        return found;
    }

    /**
     * The width of the option drawn in the focus colour, asserting that it is centred on the screen.
     */
    private static int centredOption()
    {
        int[] red = span(frame(), 0xFF0000, 0, GameState2.screenHeight);
        assertNotNull(red);
        assertTrue(red[0] > 0 && red[1] < GameState2.screenWidth - 1);
        assertTrue(Math.abs(red[0] + red[1] + 1 - GameState2.screenWidth) <= 2);
        return red[1] - red[0];
    }

    @Test
    public void loadingFillsTheBarThenAKeyLeadsOn() throws Exception
    {
        Game g = game();
        Resources.releaseCache();
        new StartTask(g).run();
        assertNotNull(Resources.pack);
        while (GameState2.stage < 25)
            tick(1);
        assertFalse(ItemSlots.getSlot(0).hasGlyphImages);
        assertTrue(ItemSlots.getSlot(1).hasGlyphImages);
        assertEquals("Press any key", GameState2.strings[13]);
        g.screen = Game.LOADING;
        GameState2.stage = 10;
        Image partial = frame();
        assertEquals(40, g.game.percent);
        GameState2.stage = 25;
        Image full = frame();
        assertEquals(100, g.game.percent);
        assertFalse(same(partial, full));
        GameState2.unsupportedLocale = false;
        press(FIRE);
        assertEquals(Game.MENU, g.screen);
    }

    @Test
    public void localeChoosesTheStringsOrTheLanguageMenu() throws Exception
    {
        Game g = menu();
        String[] french = new String[GameState2.countStrings(37888)];
        GameState2.loadStrings(37888, french);
        TemplateMIDlet.locale = "fr";
        GameState2.stage = 8;
        g.game.initStage();
        assertFalse(GameState2.unsupportedLocale);
        assertArrayEquals(french, GameState2.strings);
        String[] portuguese = new String[GameState2.countStrings(40960)];
        GameState2.loadStrings(40960, portuguese);
        TemplateMIDlet.locale = "pt-BR";
        g.game.initStage();
        assertFalse(GameState2.unsupportedLocale);
        assertArrayEquals(portuguese, GameState2.strings);
        TemplateMIDlet.locale = "en-US";
        g.game.initStage();
        assertTrue(GameState2.unsupportedLocale);
        assertEquals("Play", GameState2.strings[2]);
        assertEquals(6, GameState2.altStrings.length);
        GameState2.stage = 25;
        g.screen = Game.LOADING;
        press(FIRE);
        assertEquals(Game.LANGUAGE, g.screen);
        g.language = 0;
        for (int i = 0; i < 4; i++)
            press(DOWN);
        press(FIRE);
        assertArrayEquals(french, GameState2.strings);
        assertEquals(Game.MENU, g.screen);
        TemplateMIDlet.locale = null;
        GameState2.unsupportedLocale = false;
        GameState2.loadLocalizedStrings(0);
    }

    @Test
    public void mainMenuWrapsOpensAndGoesBack() throws Exception
    {
        Game g = menu();
        g.menu.items[0].selected = 0;
        press(UP);
        assertEquals(3, g.menu.items[0].selected);
        press(DOWN);
        press(DOWN);
        assertEquals(1, g.menu.items[0].selected);
        // The ticker arrows beside the selected row move from frame to frame.
        Image first = frame();
        boolean moved = false;
        for (int i = 0; i < 4; i++)
            moved |= !same(first, frame());
        assertTrue(moved);
        press(FIRE);
        assertEquals(1, g.element);
        press(-7);
        assertEquals(0, g.element);
        // The game over rows blink: drawn on some frames, not on others.
        g.openMenu(3);
        Image shown = null;
        Image hidden = null;
        for (int i = 0; i < 6; i++)
        {
            Image f = frame();
            if (shown == null)
                shown = f;
            else if (!same(shown, f))
                hidden = f;
        }
        assertNotNull(hidden);
        press(FIRE);
        assertEquals(0, g.element);
    }

    @Test
    public void optionsTurnSoundOff() throws Exception
    {
        Game g = menu();
        g.menu.items[0].selected = 1;
        press(FIRE);
        assertEquals(1, g.element);
        g.menu.items[1].selected = 0;
        press(RIGHT);
        assertEquals(1, g.menu.items[1].selected);
        assertFalse(AudioManager.getInstance().isEnabled(2));
        // The chosen value shows alone in the focus colour, centred between the ticker arrows.
        int off = centredOption();
        press(LEFT);
        assertTrue(AudioManager.getInstance().isEnabled(2));
        assertTrue(centredOption() != off);
        press(FIRE);
        assertEquals(0, g.element);
    }

    @Test
    public void helpScrollsWithUpAndDown() throws Exception
    {
        Game g = menu();
        g.menu.items[0].selected = 2;
        press(FIRE);
        assertEquals(4, g.element);
        Image top = frame();
        for (int i = 0; i < 3; i++)
            press(DOWN);
        for (int i = 0; i < 10; i++)
            frame();
        Image scrolled = frame();
        assertFalse(same(top, scrolled));
        for (int i = 0; i < 3; i++)
            press(UP);
        for (int i = 0; i < 10; i++)
            frame();
        assertTrue(same(top, frame()));
    }

    @Test
    public void levelSelectChoosesAndStarts() throws Exception
    {
        Game g = menu();
        GameState2.unlockedLevel = 2;
        GameState2.selection = 0;
        g.openMenu(6);
        Image level0 = frame();
        // The header text over the title bar (filled 0x801010).
        assertNotNull(span(level0, 0x801010, 0, 20));
        assertNotNull(span(level0, 0, 2, 18));
        press(RIGHT);
        assertEquals(1, GameState2.selection);
        assertFalse(same(level0, frame()));
        press(RIGHT);
        press(RIGHT);
        assertEquals(0, GameState2.selection);
        press(LEFT);
        assertEquals(2, GameState2.selection);
        press(FIRE);
        assertEquals(Game.LEVEL, g.screen);
        assertEquals(2, GameState2.selection);
    }

    @Test
    public void runJumpFallAndCollide() throws Exception
    {
        GameState2 gs = play(3);
        PlayerState p = gs.player.playerState;
        int x = p.position.x;
        // A standing jump lands where it took off.
        press(UP);
        tick(12);
        assertEquals(0, p.state);
        assertEquals(x, p.position.x);
        press(RIGHT);
        tick(5);
        assertTrue(p.position.x > x);
        assertTrue(GameState2.scrollX > 0);
        // The ledge at column 16 stops the run, and a jump lands on top of it.
        tick(30);
        assertEquals(16 * 16 - 30, p.position.x);
        press(UP);
        tick(6);
        assertEquals(26 * 16 - 40, p.position.y);
        // Off its far end the player falls back to the floor.
        tick(10);
        release(RIGHT);
        tick(5);
        assertEquals(28 * 16 - 40, p.position.y);
        // Under the overhang a jump stops at its underside; with Right held the player goes on
        // right and lands without a step back.
        place(gs, 9 * 16, 28 * 16, false);
        press(RIGHT);
        press(UP);
        int top = p.position.y;
        for (int i = 0, last = p.position.x; i < 8; last = p.position.x, i++, tick(1))
        {
            assertTrue(p.position.x >= last);
            top = Math.min(top, p.position.y);
        }
        assertEquals(24 * 16 + 16, top);
        assertEquals(28 * 16 - 40, p.position.y);
        // Beside the right boundary wall (column 69) the jump stays out of the wall.
        place(gs, 69 * 16 - 30, 28 * 16, false);
        press(UP);
        for (int i = 0; i < 12; i++, tick(1))
            assertTrue(p.position.x + 25 <= 69 * 16);
        // With Left held as well, a jump beside the left boundary wall stays in the map.
        place(gs, 16, 28 * 16, true);
        press(LEFT);
        press(UP);
        tick(12);
        release(LEFT);
        release(RIGHT);
        assertTrue(p.position.x >= 16);
        // On a screen taller than the map the camera stays at the map's top, where it is drawn.
        short height = GameState2.screenHeight;
        GameState2.screenHeight = (short) (TileMap.mapPixelHeight + 80);
        GameState2.updateScrollOffset((short) 2, (short) 28);
        GameState2.screenHeight = height;
        assertEquals(0, GameState2.scrollY);
    }

    @Test
    public void attacksHitEnemiesAndTheAirAttackCoolsDown() throws Exception
    {
        GameState2 gs = play(3);
        GameState.invincible = true;
        Unit enemy = gs.grid.units[0];
        place(gs, enemy.bounds.x - 20, enemy.bounds.y + enemy.bounds.height, false);
        press(FIRE);
        assertEquals(8, gs.player.playerState.state);
        boolean hurt = false;
        for (int i = 0; i < 30 && !enemy.dead; i++, tick(1))
            hurt |= enemy.anim == 2;
        assertTrue(hurt);
        assertTrue(enemy.dead);
        place(gs, 100, 28 * 16, false);
        press(UP);
        tick(1);
        press(FIRE);
        assertEquals(12, gs.player.playerState.state);
        tick(3);
        press(FIRE);
        assertTrue(gs.player.playerState.state != 12);
    }

    @Test
    public void blocksArePushedAndStoodOn() throws Exception
    {
        GameState2 gs = play(3);
        Unit block = gs.effects.items[0];
        int x = block.bounds.x;
        PlayerState p = place(gs, x - 30, block.bounds.y + block.bounds.height, false);
        press(FIRE);
        assertEquals(13, p.state);
        press(RIGHT);
        tick(12);
        release(RIGHT);
        assertTrue(block.bounds.x > x);
        assertEquals(block.bounds.x, p.position.x + p.position.width);
        press(LEFT);
        tick(4);
        release(LEFT);
        assertTrue(p.state == 0 || p.state == 1);
        // An attack while running into the block, its wider frame reaching in, stays on this side.
        place(gs, block.bounds.x - 30, block.bounds.y + block.bounds.height, false);
        press(RIGHT);
        press(FIRE);
        tick(8);
        release(RIGHT);
        assertTrue(p.position.x < block.bounds.x);
        place(gs, block.bounds.x + 2, block.bounds.y - 20, false);
        p.state = 7;
        tick(3);
        assertEquals(block.bounds.y - 40, p.position.y);
        assertTrue(gs.effects.holding);
    }

    @Test
    public void energyDrainsAndTheShieldProtects() throws Exception
    {
        GameState2 gs = play(3);
        PlayerState p = gs.player.playerState;
        int energy = p.energy;
        tick(34);
        assertEquals(energy - 2, p.energy);
        Image bare = frame();
        Unit shield = gs.effects.items[1];
        place(gs, shield.bounds.x - 10, shield.bounds.y + shield.bounds.height, false);
        tick(1);
        assertTrue(GameState.shieldActive);
        assertTrue(shield.dead);
        assertEquals(100, p.shield);
        energy = p.energy;
        tick(40);
        assertTrue(p.shield < 100);
        assertEquals(energy, p.energy);
        place(gs, 100, 28 * 16, false);
        Image shielded = frame();
        GameState.shieldActive = false;
        assertFalse(same(shielded, frame()));
        assertNotNull(bare);
        // With the shield on, an enemy's attack costs nothing.
        GameState.shieldActive = true;
        Unit enemy = gs.grid.units[0];
        place(gs, enemy.bounds.x - 40, enemy.bounds.y + enemy.bounds.height, false);
        energy = p.energy;
        boolean attacked = false;
        for (int i = 0; i < 40; i++, tick(1))
        {
            attacked |= enemy.anim == 3 && enemy.frame > 0;
            assertTrue(p.state != 10);
        }
        assertTrue(attacked);
        assertEquals(energy, p.energy);
    }

    @Test
    public void enemiesWalkTurnAndKnockThePlayerBack() throws Exception
    {
        GameState2 gs = play(3);
        Unit enemy = gs.grid.units[0];
        int x = enemy.bounds.x;
        tick(3);
        assertTrue(enemy.bounds.x != x);
        boolean turned = false;
        for (int i = 0; i < 80 && !turned; i++)
        {
            x = enemy.bounds.x;
            tick(1);
            turned = enemy.facingLeft;
        }
        assertTrue(turned);
        // It walks back on the tick it turns.
        assertTrue(enemy.bounds.x < x);
        assertTrue(enemy.bounds.x + enemy.bounds.width <= 33 * 16 + 16);
        PlayerState p = place(gs, enemy.bounds.x - 40, enemy.bounds.y + enemy.bounds.height, false);
        int energy = p.energy;
        boolean knocked = false;
        for (int i = 0; i < 60 && !knocked; i++, tick(1))
            knocked = p.state == 10;
        assertTrue(knocked);
        assertTrue(enemy.active);
        tick(5);
        assertTrue(p.energy <= energy - 20);
    }

    @Test
    public void bossesAttackInBurstsTakeHitsAndOpenTheExit() throws Exception
    {
        GameState2 gs = play(2);
        GameState.invincible = true;
        Unit boss = gs.grid.units[1];
        assertEquals(25, boss.health);
        place(gs, boss.bounds.x - 45, boss.bounds.y + boss.bounds.height, false);
        int attacks = 0;
        for (int i = 0, last = boss.anim; i < 200 && boss.anim != 1; i++, tick(1), GameState.invincible = true)
        {
            if (boss.anim == 6 && last != 6)
                attacks++;
            last = boss.anim;
        }
        assertEquals(1, boss.anim);
        assertEquals(2, attacks);
        // Resting, it takes 7 from a player facing it, 13 from behind.
        PlayerState p = place(gs, boss.bounds.x - 20, boss.bounds.y + boss.bounds.height, false);
        boss.facingLeft = true;
        int x = boss.bounds.x;
        press(FIRE);
        for (int i = 0; i < 20 && boss.health == 25; i++, tick(1))
            if (boss.anim == 3)
                assertEquals(x, boss.bounds.x);
        assertEquals(18, boss.health);
        boss.health = 5;
        boss.anim = 1;
        boss.frame = 0;
        boss.timers[1] = 6000;
        place(gs, boss.bounds.x - 20, boss.bounds.y + boss.bounds.height, false);
        press(FIRE);
        for (int i = 0; i < 10 && GameState2.levelState != 9; i++)
            tick(1);
        assertEquals(111, TextIds.messageId);
        assertEquals(3, Network.mode);
        press(FIRE);
        for (int i = 0; i < 10 && !boss.dead; i++)
            tick(1);
        assertTrue(boss.dead);
        assertEquals(18, gs.layout.cells[0][0].kind);
        assertEquals(gs.layout.cells[0][0].x, gs.exitArea.x);
        assertNotNull(p);
    }

    @Test
    public void deathRespawnsUntilTheThirdEndsTheGame() throws Exception
    {
        GameState2 gs = play(3);
        PlayerState p = gs.player.playerState;
        p.energy = 0;
        for (int i = 0; i < 30 && !(p.state == 0 && p.energy == 100); i++)
            tick(1);
        assertEquals(1, GameState.lives);
        assertTrue(GameState.invincible);
        boolean atSpawn = false;
        for (int i = 0; i < gs.sprites.count; i++)
            atSpawn |= p.position.x == gs.sprites.points[i].x - 48;
        assertTrue(atSpawn);
        GameState.lives = 0;
        GameState.invincible = false;
        p.energy = 0;
        Game g = game();
        for (int i = 0; i < 30 && g.screen == Game.LEVEL; i++)
            tick(1);
        assertEquals(Game.MENU, g.screen);
        assertEquals(3, g.element);
    }

    @Test
    public void hintsShowAfterTheStartAndCloseOnAKey() throws Exception
    {
        Game g = menu();
        g.startLevel(1);
        for (int i = 0; i < 10 && GameState2.levelState != 9; i++)
            tick(1);
        assertEquals(9, GameState2.levelState);
        assertEquals(6, Network.mode);
        assertEquals(GameState2.strings[126], new String(Network.panel.content));
        assertEquals(Network.panel.id, GameState2.dialog);
        press(FIRE);
        assertEquals(0, GameState2.levelState);
        assertEquals(-1, GameState2.dialog);
    }

    @Test
    public void theExitFinishesTheLevelAndOpensTheNext() throws Exception
    {
        GameState2 gs = play(3);
        GameState2.unlockedLevel = 3;
        MenuCell exit = gs.layout.cells[0][0];
        place(gs, exit.x - 5, exit.y + 48, false);
        for (int i = 0; i < 20 && GameState2.levelState != 5; i++)
            tick(1);
        assertEquals(21, gs.player.playerState.state);
        for (int i = 0; i < 40 && GameState2.levelState == 5; i++, frame())
            tick(1);
        assertEquals(9, GameState2.levelState);
        assertEquals(1, Network.mode);
        assertEquals(GameState2.strings[TextIds.finishedMessage], new String(Network.panel.content));
        // The message box is drawn, darkening the level behind it.
        Rect box = Network.panel.text.style.area;
        assertEquals(0, pixels(frame())[(box.y - 2) * GameState2.screenWidth + box.x - 2] & 0xE0E0E0);
        press(FIRE);
        assertEquals(4, GameState2.unlockedLevel);
        Game g = game();
        assertEquals(6, g.element);
    }

    @Test
    public void textDrawsWithColourAlignmentAndLines() throws Exception
    {
        menu();
        RichText text = new RichText(GameState2.viewport);
        Image red = Image.createImage(GameState2.screenWidth, 40);
        text.drawText(red.getGraphics(), 0, 0, "\u0001\u00ff\u0000\u0000=AB".getBytes("ISO-8859-1"), 0);
        boolean found = false;
        for (int rgb : pixels(red))
            found |= (rgb & 0xFFFFFF) == 0xFF0000;
        assertTrue(found);
        Image right = Image.createImage(GameState2.screenWidth, 40);
        Graphics g = right.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, GameState2.screenWidth, 40);
        text.drawText(g, 0, 0, "\u0007R=AB".getBytes(), 0);
        int[] rgb = pixels(right);
        int rightmost = 0;
        for (int i = 0; i < rgb.length; i++)
            if ((rgb[i] & 0xFFFFFF) != 0)
                rightmost = Math.max(rightmost, i % GameState2.screenWidth);
        assertTrue(rightmost > GameState2.screenWidth - 10);
        // A font code outside the slots falls back to the first font, drawn from its sheet.
        Image fallback = Image.createImage(GameState2.screenWidth, 40);
        text.drawText(fallback.getGraphics(), 0, 0, "\u0001\u00ff\u0000\u0000=\u000C\u0002=AB".getBytes("ISO-8859-1"), 0);
        assertNotNull(span(fallback, 0xFF0000, 0, 40));
    }

    @Test
    public void soundsPlayOnlyWhileSoundIsOn() throws Exception
    {
        GameState2 gs = play(3);
        AudioManager audio = AudioManager.getInstance();
        AudioManager.channels = 2;
        audio.stopAll();
        press(FIRE);
        tick(2);
        assertNotNull(audio.player);
        audio.effects.play();
        assertNotNull(audio.effects.player);
        audio.stopAll();
        AudioManager.channels = 0;
        place(gs, 100, 28 * 16, false);
        press(FIRE);
        tick(2);
        assertNull(audio.player);
        AudioManager.channels = 2;
    }
}
