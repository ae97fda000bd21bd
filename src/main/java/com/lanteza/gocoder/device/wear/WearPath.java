/*
 * Splits a slash-separated path into prefix, type and request id, accepting only the types MESSAGE
 * and ASSET with an integer id.
 */
package com.lanteza.gocoder.device.wear;

import java.util.Arrays;

class WearPath {
   private static final String[] VALID_TYPES = new String[]{"MESSAGE", "ASSET"};
   public String path;
   public String pathPrefix;
   public int requestId;
   public String type;

   private WearPath() {
   }

   // Parses "/PREFIX/TYPE/ID"; returns null if the path does not match.
   public static WearPath parse(String path) {
      WearPath parsed = null;
      if(path != null && path.trim().length() != 0) {
         // The leading slash yields an empty first part: "/APP/ASSET/12" splits into "", "APP",
         // "ASSET", "12", giving prefix APP, type ASSET and id 12.
         String[] parts = path.split("/");
         if(parts.length == 4) {
            // The match is case-sensitive, which fits buildPath upper-casing every path it
            // creates.
            boolean knownType = Arrays.asList(VALID_TYPES).contains(parts[2]);
            if(knownType) {
               try {
                  Integer.parseInt(parts[3]);
               } catch (NumberFormatException e) {
                  return parsed;
               }

               parsed = new WearPath();
               parsed.path = path;
               parsed.pathPrefix = parts[1];
               parsed.type = parts[2];
               parsed.requestId = Integer.parseInt(parts[3]);
            }
         }
      }

      return parsed;
   }
}
