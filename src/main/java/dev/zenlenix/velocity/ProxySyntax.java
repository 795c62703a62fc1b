/*
 * Registers network script syntax with ZenleNixAPI under one addon name, so that script lines
 * become calls on a ProxyLink. Each rule's matches only peeks at words, while parse consumes them
 * and captures sub-expressions. The lambdas parse returns evaluate those sub-expressions against
 * ctx only when the script runs. Every rule closes over the link passed to register, and server
 * names go through text, which turns null into an empty string and trims.
 */
package dev.zenlenix.velocity;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.api.Reader;
import dev.zenlenix.api.Variable;
import dev.zenlenix.lang.Node;
import dev.zenlenix.lang.ScriptException;
import dev.zenlenix.lang.Values;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** The network vocabulary: moving players, reading the network, and sending named events between servers. */
final class ProxySyntax {

  /**
   * Owner name passed with every event, expression and statement registration here.
   */
  static final String ADDON = "HyperVelocity";
  private ProxySyntax() {}

  static void register(ProxyLink link) {
    // Both "receive event" and "recieve event" are registered as event names, alongside the
    // variable, message, server-state and player-movement events.
    ZenleNixAPI.registerEvent(ADDON, new String[] {"receive event", "recieve event", "receive variable",
        "network message", "server online", "server offline", "network join", "network leave", "server switch"});

    // Where is a player, and who is online where.
    phrase(new String[] {"network", "server", "of"}, line -> {
      // The audience may evaluate to null when no player is written, which triggers the fallback
      // to the running player below.
      Node.Expression who = line.audience();
      return ctx -> {
        Object target = who.eval(ctx);
        // If there is no written target and ctx.player is not a Player, the expression yields null
        // without asking the link.
        String name = target != null ? String.valueOf(target)
            : ctx.player instanceof Player ? ((Player) ctx.player).getName() : null;
        return name == null ? null : link.where(name);
      };
    });
    phrase(new String[] {"ping", "of", "server"}, line -> {
      Node.Expression server = line.value();
      return ctx -> link.ping(text(server.eval(ctx)));
    });
    expressions(link);
    phrase(new String[] {"max", "players", "of", "server"}, line -> {
      Node.Expression server = line.value();
      return ctx -> {
        Integer room = link.maxPlayers(text(server.eval(ctx)));
        // Converted to double, like the proxy player count, while an unknown size stays null.
        return room == null ? null : (double) room;
      };
    });

    // "request variable ... from server ...": ask another server for a variable.
    // "send <text> to network channel <name>": send a message on a network channel.
    ZenleNixAPI.registerStatement(ADDON, new ZenleNixAPI.StatementRule() {
      public boolean matches(Reader line) {
        // The channel form needs the word after the last "to" to be "network". This keeps it apart
        // from the later send rule, which needs "server" or "all" there.
        return (line.peekWord("request") && line.peekWordAt(1, "variable"))
            || (line.peekWord("send") && "network".equals(line.wordAfterLast("to")));
      }
      public Node.Statement parse(Reader line) {
        if (line.matchWord("request")) {
          line.expectWord("variable");
          Variable variable = line.variable();
          line.expectWord("from");
          line.expectWord("server");
          Node.Expression server = line.value();
          return ctx -> {
            String name = text(server.eval(ctx));
            // An unset server evaluates to "" through text, so it is rejected at run time rather
            // than at parse time.
            if (name.isEmpty()) throw new ScriptException("The server to ask is not set");
            link.request(name, variable.owner(ctx), variable.key(ctx));
          };
        }
        line.expectWord("send");
        Node.Expression words = line.value();
        line.expectWord("to");
        line.expectWord("network");
        line.expectWord("channel");
        Node.Expression channel = line.value();
        // Lowercasing with Locale.ROOT makes the channel name independent of the default locale.
        // The sender name is "" when no player runs the line.
        return ctx -> link.channel(text(channel.eval(ctx)).toLowerCase(Locale.ROOT),
            Values.str(words.eval(ctx)), ctx.player instanceof Player ? ((Player) ctx.player).getName() : "");
      }
    });

    // "broadcast <text> to network": a network-wide notice.
    // "kick <player, * or nothing> from network [because <reason>]": remove from the network.
    ZenleNixAPI.registerStatement(ADDON, new ZenleNixAPI.StatementRule() {
      public boolean matches(Reader line) {
        return (line.peekWord("broadcast") && "network".equals(line.wordAfterLast("to")))
            || (line.peekWord("kick") && "network".equals(line.wordAfterLast("from")));
      }
      public Node.Statement parse(Reader line) {
        if (line.matchWord("broadcast")) {
          Node.Expression text = line.value();
          line.expectWord("to");
          line.expectWord("network");
          return ctx -> link.message(null, Values.str(text.eval(ctx)));
        }
        line.expectWord("kick");
        Node.Expression who = line.audience();
        line.expectWord("from");
        line.expectWord("network");
        // The reason clause is optional; without it a fixed kick message is used.
        Node.Expression reason = line.matchWord("because") ? line.value() : null;
        return ctx -> {
          Object target = who.eval(ctx);
          String why = reason == null ? "You were kicked from the network." : Values.str(reason.eval(ctx));
          // "*" kicks every name the link reports for the whole network. A null target kicks only
          // the running player, if there is one.
          if ("*".equals(target)) {
            for (Object name : link.allPlayers()) link.kick(String.valueOf(name), why);
          } else if (target == null) {
            if (ctx.player instanceof Player) link.kick(((Player) ctx.player).getName(), why);
          } else {
            link.kick(String.valueOf(target), why);
          }
        };
      }
    });

    // Is a named server online or offline. Word for word, if server <name> is online / is offline.
    ZenleNixAPI.registerExpression(ADDON, new ZenleNixAPI.ExpressionRule() {
      public boolean matches(Reader line) {
        // Excludes "server of" and "server is" so the rule only fires for "server <name> is
        // online/offline".
        return line.peekWord("server") && !line.peekWordAt(1, "of") && !line.peekWordAt(1, "is");
      }
      public Node.Expression parse(Reader line) {
        line.expectWord("server");
        Node.Expression name = line.value();
        line.expectWord("is");
        // Anything other than "offline" must be "online", so wantOnline is false only for the
        // offline form.
        boolean wantOnline = !line.matchWord("offline");
        if (wantOnline) line.expectWord("online");
        return ctx -> {
          Boolean up = link.online(text(name.eval(ctx)));
          // An unknown status (null) counts as offline. For example, up = null with "is offline"
          // gives false == false, which is true.
          return (up != null && up) == wantOnline;
        };
      }
    });

    // send a variable or event to a server or all servers, or move a player, party or group to a server.
    ZenleNixAPI.registerStatement(ADDON, new ZenleNixAPI.StatementRule() {
      public boolean matches(Reader line) {
        if (!line.peekWord("send")) return false;
        String target = line.wordAfterLast("to");
        // For "to all servers" the word after the last "to" is "all", which is accepted only for
        // variables and events, since players need a named server.
        return "server".equals(target) || ("all".equals(target)
            && (line.peekWordAt(1, "variable") || line.peekWordAt(1, "event")));
      }
      public Node.Statement parse(Reader line) {
        line.expectWord("send");
        if (line.matchWord("variable")) return ProxySyntax.sendVariable(line, link);
        if (line.matchWord("event")) return ProxySyntax.sendEvent(line, link);
        // "party of <player>" is checked before "group" and before the plain player form, which is
        // the fallback below.
        if (line.peekWord("party") && line.peekWordAt(1, "of")) {
          line.expectWord("party");
          line.expectWord("of");
          Node.Expression who = line.audience();
          line.expectWord("to");
          line.expectWord("server");
          Node.Expression name = line.value();
          return ctx -> {
            Object target = who.eval(ctx);
            String player = target == null ? (ctx.player instanceof Player ? ((Player) ctx.player).getName() : null)
                : String.valueOf(target);
            if (player == null) return;
            List<String> members = new ArrayList<>();
            // A LinkageError from the party lookup is swallowed, leaving the list empty.
            try { members.addAll(ZenleNixAPI.party(player)); } catch (LinkageError ignored) {}
            // With no party members found, the player is sent alone.
            if (members.isEmpty()) members.add(player);
            link.sendGroup(members, text(name.eval(ctx)));
          };
        }
        if (line.matchWord("group")) {
          Node.Expression list = line.value();
          line.expectWord("to");
          line.expectWord("server");
          Node.Expression name = line.value();
          return ctx -> {
            List<String> members = new ArrayList<>();
            for (Object member : Values.toList(list.eval(ctx))) members.add(String.valueOf(member));
            link.sendGroup(members, text(name.eval(ctx)));
          };
        }
        // Any other audience is treated as players to move.
        return ProxySyntax.sendPlayer(line, link);
      }
    });
  }

  /** The network reads: the whole network, this server's players, this server's name, the proxy's servers and sizes. */
  private static void expressions(ProxyLink link) {
    phrase(new String[] {"all", "proxy", "players"}, line -> ctx -> link.allPlayers());
    phrase(new String[] {"this", "server", "players"}, line -> ctx -> {
      List<Object> names = new ArrayList<>();
      // Only players on this Bukkit server are listed, as plain names.
      for (Player player : Bukkit.getOnlinePlayers()) names.add(player.getName());
      return names;
    });
    phrase(new String[] {"this", "server", "name"}, line -> ctx -> link.thisServer());
    phrase(new String[] {"proxy", "servers"}, line -> ctx -> link.servers());
    phrase(new String[] {"proxy", "player", "count"}, line -> ctx -> (double) link.proxyCount());
    phrase(new String[] {"players", "on", "server"}, line -> {
      Node.Expression server = line.value();
      return ctx -> link.playersOn(text(server.eval(ctx)));
    });
  }

  /** Register one fixed-word expression. */
  private static void phrase(String[] words, Rest rest) {
    ZenleNixAPI.registerExpression(ADDON, new ZenleNixAPI.ExpressionRule() {
      public boolean matches(Reader line) {
        // Words are compared at positions 0 to n-1 without consuming anything, so a failed match
        // leaves the reader untouched.
        for (int i = 0; i < words.length; i++) if (!line.peekWordAt(i, words[i])) return false;
        return true;
      }
      public Node.Expression parse(Reader line) {
        // The fixed words are consumed first, so rest.parse starts at the first word after the
        // phrase.
        for (String word : words) line.expectWord(word);
        return rest.parse(line);
      }
    });
  }

  /**
   * Parses whatever follows a fixed phrase and returns the runtime expression.
   */
  private interface Rest {
    Node.Expression parse(Reader line);
  }

  /** Reads "to server <name>" or "to all servers". */
  private static Node.Expression destination(Reader line) {
    line.expectWord("to");
    if (line.matchWord("all")) {
      line.expectWord("servers");
      // "to all servers" yields the ProxyLink.ALL_SERVERS marker instead of a name.
      return ctx -> ProxyLink.ALL_SERVERS;
    }
    line.expectWord("server");
    Node.Expression name = line.value();
    return ctx -> {
      String server = text(name.eval(ctx));
      // Same run-time check as the request statement: an empty name fails before anything is sent.
      if (server.isEmpty()) throw new ScriptException("The server to send to is not set");
      return server;
    };
  }

  private static String text(Object value) {
    return value == null ? "" : String.valueOf(value).trim();
  }

  private static Node.Statement sendPlayer(Reader line, ProxyLink link) {
    Node.Expression who = line.audience();
    line.expectWord("to");
    line.expectWord("server");
    Node.Expression name = line.value();
    return ctx -> {
      String server = text(name.eval(ctx));
      Object target = who.eval(ctx);
      // "*" connects each local online player. A named target is passed as a string to
      // connectOther rather than looked up locally.
      if ("*".equals(target)) {
        for (Player player : Bukkit.getOnlinePlayers()) link.connect(player, server);
      } else if (target == null) {
        if (ctx.player instanceof Player) link.connect((Player) ctx.player, server);
      } else {
        link.connectOther(String.valueOf(target), server);
      }
    };
  }

  private static Node.Statement sendVariable(Reader line, ProxyLink link) {
    Variable variable = line.variable();
    Node.Expression server = destination(line);
    // The server comes from destination, and the variable's owner, key and current value are all
    // read when the statement runs.
    return ctx -> link.sendVariable((String) server.eval(ctx), variable.owner(ctx), variable.key(ctx),
        variable.get(ctx));
  }

  private static Node.Statement sendEvent(Reader line, ProxyLink link) {
    Node.Expression name = line.value();

    List<Node.Expression> names = new ArrayList<>();
    List<Node.Expression> values = new ArrayList<>();
    // Each "with" or "and" clause adds exactly one name and one value or throws, so the two lists
    // stay index-aligned for the loop below.
    while (line.matchWord("with") || line.matchWord("and")) {
      line.expectWord("variable");
      names.add(line.value());
      if (!line.matchSymbol(",")) throw line.error("Write a variable to send as: with variable \"Name\", <value>");
      values.add(line.value());
    }

    Node.Expression server = destination(line);
    return ctx -> {
      // LinkedHashMap keeps the order the variables were written. A repeated name overwrites the
      // earlier value but keeps its first position, so "with variable "a", 1 and variable "a", 2"
      // sends {a=2}.
      Map<String, Object> sent = new LinkedHashMap<>();
      for (int i = 0; i < names.size(); i++) {
        sent.put(text(names.get(i).eval(ctx)), values.get(i).eval(ctx));
      }
      link.sendEvent((String) server.eval(ctx), text(name.eval(ctx)), sent);
    };
  }
}
