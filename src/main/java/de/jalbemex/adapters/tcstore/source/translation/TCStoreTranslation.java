package de.jalbemex.adapters.tcstore.source.translation;

import de.jalbemex.util.exception.RTMRuntimeException;
import de.jalbemex.util.log.LocalizableMessage;

/**
 * General stub which provides simple utility translation methods
 */
public class TCStoreTranslation
{
   
   /**
    * Creates a {@link RTMRuntimeException} for a translation error.
    * @param localizable the message linked to a localizable properties file
    * @param cause the causing exception
    * @return new generic runtime exception for this module
    */
   public static RTMRuntimeException newTranslationException(LocalizableMessage localizable, Throwable cause)
   {
     // Wraps the localized message and its cause in the module's runtime exception.
     return new RTMRuntimeException(localizable, cause);
   }
   
   /**
    * See {@link #newTranslationException(LocalizableMessage, Throwable)}
    * @param localizable the message linked to a localizable properties file
    * @return new generic runtime exception for this module
    */
   public static RTMRuntimeException newTranslationException(LocalizableMessage localizable)
   {
     // Same as above, for errors that have no underlying cause.
     return new RTMRuntimeException(localizable);
   }
}
