// Part of the stand-in server, a plain replacement for the deployment server: it commands no machine.
package com.torrotro.deployit.server;

import com.torrotro.deployit.engine.api.MetadataService;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's types, read from types.txt beside this class.
 */
public class TypeFile implements MetadataService {
    private final Map<Type, Descriptor> descriptors = new LinkedHashMap<>();

    public TypeFile() throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                TypeFile.class.getResourceAsStream("types.txt"), StandardCharsets.UTF_8))) {
            Descriptor current = null;
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                List<String> words = new ArrayList<>(Arrays.asList(line.trim().split("\\s+")));
                if (!line.startsWith(" ")) {
                    current = new Descriptor(Type.valueOf(words.remove(0)));
                    descriptors.put(current.getType(), current);
                    for (String fact : words) {
                        String value = fact.substring(fact.indexOf('=') + 1);
                        if (fact.startsWith("deployable=")) {
                            current.setDeployableType(Type.valueOf(value));
                        } else if (fact.startsWith("container=")) {
                            current.setContainerType(Type.valueOf(value));
                        } else {
                            current.getControlTasks().addAll(Arrays.asList(value.split(",")));
                        }
                    }
                    continue;
                }
                String name = words.remove(0);
                PropertyKind kind = PropertyKind.valueOf(words.remove(0));
                boolean required = !words.isEmpty() && words.get(0).equals("required") && words.remove(0) != null;
                String defaultValue = !words.isEmpty() && words.get(0).startsWith("default=") ? words.remove(0).substring(8) : null;
                current.getPropertyDescriptors().add(new PropertyDescriptor(name, kind, required, defaultValue, String.join(" ", words)));
            }
        }
    }

    public Descriptor getDescriptor(Type type) {
        return descriptors.get(type);
    }

    @Override
    public List<Descriptor> listDescriptors() {
        return new ArrayList<>(descriptors.values());
    }
}
