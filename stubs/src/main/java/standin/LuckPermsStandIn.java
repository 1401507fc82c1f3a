// Stand-in for the LuckPerms plugin: its served API, answered from the world file's groups and players.
package standin;

import java.lang.reflect.*;
import java.util.*;
import java.util.function.*;

import net.luckperms.api.*;
import net.luckperms.api.model.group.*;
import net.luckperms.api.model.user.*;

import org.bukkit.*;

import static java.util.concurrent.CompletableFuture.completedFuture;

public final class LuckPermsStandIn {
    public static LuckPerms create(Map<String, String> displayNames) {
        Map<String, Group> groups = new HashMap<>();
        displayNames.forEach((name, displayName) -> groups.put(name, proxy(Group.class,
                (method, args) -> method.equals("getName") || displayName == null ? name : displayName)));
        GroupManager groupManager = proxy(GroupManager.class, (method, args) -> Set.copyOf(groups.values()));
        UserManager userManager = proxy(UserManager.class, (method, args) -> completedFuture(proxy(User.class,
                (userMethod, options) -> userMethod.equals("getQueryOptions") ? null : Arrays.stream(Bukkit.getOfflinePlayers())
                        .filter(player -> player.getUniqueId().equals(args[0]))
                        .flatMap(player -> player.getGroups().stream()).map(groups::get).toList())));
        return proxy(LuckPerms.class, (method, args) -> method.equals("getGroupManager") ? groupManager : userManager);
    }

    private static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> switch (method.getName()) {
            case "equals" -> self == args[0];
            case "hashCode" -> System.identityHashCode(self);
            default -> answer.apply(method.getName(), args);
        }));
    }
}
