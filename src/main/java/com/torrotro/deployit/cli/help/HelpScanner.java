/*
 * Builds tab-completion lists and prints help for the objects exposed on the CLI, reading the
 * CliObject, ClassHelp, MethodHelp and ParameterHelp annotations by reflection. init stores the
 * set of discovered classes in a shared static reference. Every lookup then copies that set into a
 * fresh set sorted by simple class name, so nothing is found before init has run. Completion and
 * suggestion methods return strings, while the printHelp variants write to standard output. All
 * signature text comes from loadMethodSignatureHelp, so only methods carrying MethodHelp appear.
 */
package com.torrotro.deployit.cli.help;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.cli.CliObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class HelpScanner {

   /**
    * Written by init and read by each lookup; stays null until init runs, which makes every lookup
    * see no objects.
    */
   private static final AtomicReference<Set<Class<?>>> discoveredCliObjects = new AtomicReference<>();

   /**
    * Replaces any earlier set, and later lookups see the new one.
    */
   public static void init(Set<Class<?>> clazzes){
      HelpScanner.discoveredCliObjects.set(clazzes);
   }

   /**
    * Yields the CliObject names in simple-class-name order, one per discovered class.
    */
   public static List<String> loadCliObjectCompletions(){

      List<String> completions = new ArrayList<>();

      Set<Class<?>> availableCliObjects = loadAvailableCliObjects();

      for (Class<?> clazz : availableCliObjects) {
          CliObject cliObject = clazz.getAnnotation(CliObject.class);
          completions.add(cliObject.name());
      }

      return completions;
   }

   private static Set<Class<?>> loadAvailableCliObjects(){
      // The TreeSet orders classes by simple name, and a second class with an equal simple name
      // compares as a duplicate and is not added.
      @SuppressWarnings("unchecked")
      Set<Class<?>> availableCliObjects = Sets.newTreeSet(new Comparator<Class<?>>() {
          @Override
          public int compare(Class<?> clazz, Class<?> clazzComparedTo) {
              return clazz.getSimpleName().compareTo(clazzComparedTo.getSimpleName());
          }
      });

      // Before init the result is an empty set rather than an exception.
      if(HelpScanner.discoveredCliObjects.get() != null){
        availableCliObjects.addAll(HelpScanner.discoveredCliObjects.get());
      }

      return availableCliObjects;
   }

   /**
    * Scans every class with the given CliObject name and merges their completions, unlike
    * loadMethodSignatureSuggestions, which stops at the first match.
    */
   public static List<String> loadObjectMethodCompletions(String objectName){
      List<String> completions = new ArrayList<>();

      Set<Class<?>> availableCliObjects = loadAvailableCliObjects();
      for(Class<?> cliClazz : availableCliObjects){
          CliObject cliObject = cliClazz.getAnnotation(CliObject.class);
          if(objectName.equals(cliObject.name())){
              List<String> completionsForObject = loadObjectMethodCompletionsForObject(cliObject, cliClazz);
              completions.addAll(completionsForObject);
          }
      }

      return completions;
   }

   private static List<String> loadObjectMethodCompletionsForObject(CliObject cliObject, Class<?> cliClazz){
        List<String> completions = new ArrayList<>();
        String objectName = cliObject.name();
        // getDeclaredMethods covers this class's own methods of any visibility but not inherited
        // ones.
        List<Method> availableMethods = Lists.newArrayList(cliClazz.getDeclaredMethods());
        for (Method method : availableMethods) {
            // Used here only as a filter: a non-null result means the method carries MethodHelp. A
            // mismatched parameter count still throws.
            String help = loadMethodSignatureHelp(objectName, method);
            if(help != null){
                String suggestion = cliObject.name() + "." + method.getName();
                // Overloads share one name, so the contains check keeps a single entry per name.
                // For example, two deploy overloads on object d give just d.deploy.
                if(!completions.contains(suggestion)) completions.add(suggestion);
            }
        }

        return completions;
   }

    /**
     * Returns one signature line per documented overload of methodName on the first class with
     * that object name, or an empty list if none matches.
     */
    public static List<String> loadMethodSignatureSuggestions(String objectName, String methodName) {

       List<String> helpSuggestions = new ArrayList<>();

       Set<Class<?>> availableCliObjects = loadAvailableCliObjects();
       for(Class<?> cliClazz : availableCliObjects){
           CliObject cliObject = cliClazz.getAnnotation(CliObject.class);
           if(objectName.equals(cliObject.name())){
              List<String> suggestionsForObject = loadMethodSignatureSuggestionsForObject(objectName, cliClazz, methodName);
              helpSuggestions.addAll(suggestionsForObject);
              break;
           }
       }

       return helpSuggestions;
   }


   private static List<String> loadMethodSignatureSuggestionsForObject(String objectName, Class<?> cliClazz, String methodName){
        List<String> helpSuggestions = new ArrayList<>();
        List<Method> availableMethods = Lists.newArrayList(cliClazz.getDeclaredMethods());

        for (Method method : availableMethods) {
           if(methodName.equals(method.getName())){
              String help = loadMethodSignatureHelp(objectName, method);
              if(help != null){
                  helpSuggestions.add(help);
              }
           }
        }

        return helpSuggestions;
   }

   /**
    * Lists only classes that carry ClassHelp. Undocumented classes are skipped silently.
    */
   public static void printHelp() {

      Set<Class<?>> availableCliObjects = loadAvailableCliObjects();

        System.out.println("XL Deploy Objects available on the CLI:\n");
        for (Class<?> clazz : availableCliObjects) {
            ClassHelp classHelp = clazz.getAnnotation(ClassHelp.class);
            CliObject cliObject = clazz.getAnnotation(CliObject.class);
            if (classHelp != null) {
                System.out.printf("* %s: %s\n", cliObject.name(), classHelp.description());
            }
        }

        System.out.println("\nTo know more about a specific object, type <objectname>.help()");
        System.out.println("To get to know more about a specific method of an object, type <objectname>.help(\"<methodname>\")\n");
    }

    /**
     * Prints the class description followed by every documented declared method in name order. A
     * class without ClassHelp gets a not-found line instead.
     */
    public static void printHelp(Class<?> clazz) {
      final ClassHelp classHelp = clazz.getAnnotation(ClassHelp.class);
      CliObject cliObject = clazz.getAnnotation(CliObject.class);
      if (classHelp != null) {
         String objectName = cliObject.name();
         System.out.printf("%s: %s\n\n", objectName, classHelp.description());
         printMethods(objectName, clazz);
         System.out.println();
      } else {
         System.out.println("Not found help for " + clazz);
      }
   }

   /**
    * Uses getMethods, so public inherited methods are included here, unlike printMethods. Each
    * overload with the given name is printed with its details, and nothing is printed when the
    * class lacks ClassHelp or no method matches.
    */
   public static void printHelp(Class<?> clazz, String methodName) {
        final ClassHelp classHelp = clazz.getAnnotation(ClassHelp.class);
        CliObject cliObject = clazz.getAnnotation(CliObject.class);
        if (classHelp != null) {
            String objectName = cliObject.name();
            Method[] methods = clazz.getMethods();
            for (Method method : methods) {
                if (method.getName().equals(methodName)) {
                    printMethod(objectName, method);
                    printMethodDetails(method);
                    System.out.println();
                }
            }
        }

    }

    /**
     * Methods without MethodHelp print nothing beyond their signature. The deprecation notice
     * appears only when deprecated is non-empty.
     */
    private static void printMethodDetails(Method method) {
        MethodHelp methodHelp = method.getAnnotation(MethodHelp.class);
        if (methodHelp == null) return;

        System.out.println();

        if (!Strings.isNullOrEmpty(methodHelp.deprecated())) {
            System.out.printf("DEPRECATED - %s\n\n", methodHelp.deprecated());
        }

        System.out.printf("Description:\n%s\n\n", methodHelp.description());

        System.out.print("Parameters:\n");
        ParameterHelp[] params = methodHelp.parameters();
        if (methodHelp.parameters().length != 0) {
            for (ParameterHelp param : params) {
                System.out.printf("  %s: %s\n", param.name(), param.description());
            }
        } else {
            System.out.print("None\n");
        }

        System.out.println();
        // The return type shown is the simple name of the reflected type, followed by the
        // annotation's returns text.
        System.out.printf("Returns:\n%s - %s\n", method.getReturnType().getSimpleName(), methodHelp.returns());
    }

    private static void printMethods(String objectName, Class<?> clazz) {
      List<Method> availableMethods = Lists.newArrayList(clazz.getDeclaredMethods());
      // Sorts by method name only. Overloads compare equal and stay in the order
      // getDeclaredMethods gave them, because Collections.sort is stable.
      Collections.sort(availableMethods, new Comparator<Method>() {
         public int compare(Method method, Method methodComparedTo) {
            if(method.getName().equals(methodComparedTo.getName())){
               return 0;
            }
            return method.getName().compareTo(methodComparedTo.getName());
         }
      });

      System.out.println("The methods available are:");
      for (Method method : availableMethods) {
         printMethod(objectName, method);
      }
   }

   private static void printMethod(String objectName, Method method) {
      String help = loadMethodSignatureHelp(objectName, method);
      if(help != null){
         // The help string already ends in a newline, so printf adds none.
         System.out.printf("* %s", help);
      }
   }

   /**
    * Builds "object.method(Type name, ...) : ReturnType " plus "- DEPRECATED" when deprecated is
    * non-empty, ending with a newline. It returns null when MethodHelp is absent. For example,
    * run(String id, int n) documented as id and count on object d gives "d.run(String id, int
    * count) : void \n".
    */
   private static String loadMethodSignatureHelp(String objectName, Method method){
      MethodHelp methodHelp = method.getAnnotation(MethodHelp.class);
      if (methodHelp == null) return null;

      String methodName = method.getName();
      StringBuilder params = new StringBuilder();
      Class<?>[] classes = method.getParameterTypes();
      ParameterHelp[] parameterHelps = methodHelp.parameters();
      // ParameterHelp entries are paired with parameter types by position, so their counts must
      // match exactly.
      if (classes.length != parameterHelps.length) {
         throw new IllegalArgumentException("Not all parameters are documented!");
      }
      for (int i = 0; i < classes.length; i++) {
         params.append(classes[i].getSimpleName());
         params.append(" ").append(parameterHelps[i].name());
         // The separator is skipped after the last parameter, and a method with no parameters
         // yields empty parentheses.
         if (i < classes.length - 1) {
            params.append(", ");
         }
      }
      String deprecationWarning = "";
      if (!Strings.isNullOrEmpty(methodHelp.deprecated())) {
         deprecationWarning = "- DEPRECATED";
      }

      return String.format("%s.%s(%s) : %s %s\n", objectName, methodName, params,
              method.getReturnType().getSimpleName(), deprecationWarning);
   }
}
