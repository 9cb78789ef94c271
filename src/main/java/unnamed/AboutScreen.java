package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import main.GameMidlet;

/**
 * The publish form of the level editor: title, author and description. Send hands the edited
 * level (the Gfx tables after its test run) to the level server; Back and Send return to the
 * game.
 */
public class AboutScreen implements CommandListener {

    public Form screen = new Form("Опубликовать уровень");
    // A saved stage keeps the byte length of title&author&text&id in one byte: at two UTF-8 bytes
    // a letter, 2 * (20 + 20 + 80) + 3 + 10 digits of the id stays within 255.
    private final TextField title = new TextField("Название", "", 20, TextField.ANY);
    private final TextField author = new TextField("Автор", "", 20, TextField.ANY);
    private final TextField text = new TextField("Описание", "", 80, TextField.ANY);
    private final Command back = new Command("Назад", Command.BACK, 1);
    private final Command send = new Command("Отправить", Command.OK, 1);

    public AboutScreen() {
        screen.append(title);
        screen.append(author);
        screen.append(text);
        screen.addCommand(back);
        screen.addCommand(send);
        screen.setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == send) {
            new HttpTask(HttpTask.PLACEHOLDER + "title=" + encode(title.getString())
                    + "&author=" + encode(author.getString()) + "&text=" + encode(text.getString()), 1);
        }
        GameMidlet.instance.sc.refresh();
    }

    /** Percent-encodes the UTF-8 bytes of s for a URL query. */
    static String encode(String s) {
        StringBuffer out = new StringBuffer();
        try {
            byte[] b = s.getBytes("UTF-8");
            for (int i = 0; i < b.length; i++) {
                int c = b[i] & 0xFF;
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                    out.append((char) c);
                } else {
                    out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out.toString();
    }
}
