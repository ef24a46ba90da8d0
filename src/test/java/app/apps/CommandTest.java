package app.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;

import app.accessibility2.Settings2;

/** The script language parser: splitting, argument types, escapes and %N substitution. */
public class CommandTest {

    @Test
    public void scriptsSplitIntoTypedArguments() {
        assertEquals(new JSONArray(Arrays.asList("a(1)", "b('x;y')")).toString(), Command.parseMulti("a(1);b('x;y')").toString());
        Command c = Command.parseCommand("f('a\\,b', 2, true, 1.5, null, 0xff, {\"k\":1}, [1], word)");
        int[] types = new int[c.getArgumentCount()];
        for (int i = 0; i < types.length; i++) {
            types[i] = c.getType(i);
        }
        assertEquals("[1, 2, 4, 3, 6, 7, 8, 9, 10]", Arrays.toString(types));
        assertEquals("a,b", c.getString(0));
        assertEquals(255, ((ValueParser) c.arguments.get(5)).value);
    }

    @Test
    public void placeholdersTakeTheCallArguments() {
        Command c = Command.parseCommand("click('%1', '%%1', %2)");
        c.substituteArguments(new ArrayList(Arrays.asList("T:OK", "3")), 0, 2);
        assertEquals("T:OK", c.getString(0));
        assertEquals("%1", c.getString(1));
        assertEquals(Integer.valueOf(3), c.getInteger(2));

        c = Command.parseCommand("click('%%2', '%1')");
        c.substituteArguments(new ArrayList(Arrays.asList("a", "b")), 0, 2);
        assertEquals("%2", c.getString(0));
        assertEquals("a", c.getString(1));
        c = Command.parseCommand("f('%10')");
        c.substituteArguments(new ArrayList(Arrays.asList("a", "b", "c", "d", "e", "f", "g", "h", "i", "j")), 0, 10);
        assertEquals("j", c.getString(0));
    }

    @Test
    public void anIntegerBeyondIntIsNoInteger() {
        Command c = Command.parseCommand("f(3000000000)");
        assertNull(c.getInteger(0));
        assertEquals("Integer out of range", Command.getLastError());
    }

    @Test
    public void anApostropheInDoubleQuotesAndANestedCallStayInTheirArgument() {
        assertEquals(2, Command.parseMulti("setText('+R:.name', \"it's\");click('+T:OK')").length());
        assertEquals("it's", Command.parseCommand("f(\"it's\")").getString(0));
        Settings2.setValue("parser:jsonSupport", false);
        try {
            assertEquals(2, Command.parseMulti("setText('+R:.name', \"it's\");click('+T:OK')").length());
            assertEquals("[\"f(g(1); 2)\",\"h()\"]", Command.parseMulti("f(g(1); 2);h()").toString());
        } finally {
            Settings2.setValue("parser:jsonSupport", true);
        }
    }

    @Test
    public void theOlderSplitterKeepsTheCharacterAfterASemicolon() {
        Settings2.setValue("parser:jsonSupport", false);
        try {
            assertEquals("[\"a\",\"'x;y'\"]", Command.parseMulti("a;'x;y'").toString());
        } finally {
            Settings2.setValue("parser:jsonSupport", true);
        }
    }
}
