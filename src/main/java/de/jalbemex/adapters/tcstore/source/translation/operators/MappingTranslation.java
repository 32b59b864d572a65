/*
 * Accepts a mapping operator only after it passes verification. On success the child's
 * record-stream result is reused unchanged, so the mapping adds no stream step of its own.
 */
package de.jalbemex.adapters.tcstore.source.translation.operators;

import com.terracottatech.store.Record;

import de.jalbemex.adapters.tcstore.source.translation.Assertions;
import de.jalbemex.adapters.tcstore.source.translation.TranslationContext;
import de.jalbemex.adapters.tcstore.source.verification.VerificationResult;
import de.jalbemex.adapters.tcstore.source.verification.operators.MappingVerification;
import de.jalbemex.relational.query.Node;
import de.jalbemex.util.exception.RTMIllegalStateException;
import de.jalbemex.util.log.LocalizableMessageList;

import java.util.function.Supplier;
import java.util.stream.Stream;

public class MappingTranslation {

  static <K extends Comparable<K>> OperatorTranslationResult<K> translateMapping(final Node operator, final TranslationContext<K> ctx,
                                                                                 final Supplier<Stream<Record<K>>> recordStreamSupplier) {
    // Verification runs before the child is translated, so a failing mapping never triggers
    // translation of its subtree.
    final VerificationResult verificationResult = MappingVerification.verifyMapping(operator, ctx);
    if (verificationResult.isVerificationSuccess()) {
      final OperatorTranslationResult<K> childResult =
          Assertions.assertIsRecordStream(OperatorTranslation.translateOperator(operator.getChild(0), ctx, recordStreamSupplier), operator);
      // The returned result carries the child's operator node and query text.
      return childResult;
    } else {
      // All verification failures are gathered into one message list and raised together as a
      // single illegal-state error.
      throw new RTMIllegalStateException(new LocalizableMessageList(verificationResult.failures()));
    }
  }

}
