/*
 * Carries the per-translation state shared by the TC Store translators: translation options, the
 * store configuration that supplies the dataset reader, record converter and cell definitions, two
 * explain flags and two plan strings. The plan strings are mutable; the RTM plan is set while pull
 * data is created and the TC plan is read when the stream closes, and getQueryPlan joins both
 * under headers for output.
 */
package de.jalbemex.adapters.tcstore.source.translation;

import com.terracottatech.store.DatasetReader;
import com.terracottatech.store.definition.CellDefinition;

import de.jalbemex.adapters.tcstore.TCStoreConfiguration;
import de.jalbemex.adapters.tcstore.source.converters.TCStoreRecordConverter;
import de.jalbemex.relational.translation.QueryTranslator;

import java.util.Optional;
import java.util.Set;

/**
 * Holds the options, configuration and query plans of one translation.
 */
public final class TranslationContext<K extends Comparable<K>>
{

   private final QueryTranslator.TranslationOptions translationOptions;

   private final TCStoreConfiguration<K> tcStoreConfig;

   private final boolean explainTCQueryPlan;

   private final boolean explainQuery;

   /**
    * Both plans start empty, so getQueryPlan still yields its headers when nothing was set.
    */
   private String rtmQueryPlan = "";

   private String tcQueryPlan  = "";

   /**
    * Leaves TC plan explaining off on its own, though isExplainTCQueryPlan still turns true when
    * explainQuery is set.
    */
   public TranslationContext(TCStoreConfiguration<K> tcStoreConfig, QueryTranslator.TranslationOptions translationOptions, boolean explainQuery)
   {
      this(tcStoreConfig, translationOptions, explainQuery, false);
   }

   public TranslationContext(TCStoreConfiguration<K> tcStoreConfig, QueryTranslator.TranslationOptions translationOptions, boolean explainQuery, boolean explainTCQueryPlan)
   {
      this.translationOptions = translationOptions;
      this.tcStoreConfig = tcStoreConfig;
      this.explainQuery = explainQuery;
      this.explainTCQueryPlan = explainTCQueryPlan;
   }

   public QueryTranslator.TranslationOptions translationOptions()
   {
      return this.translationOptions;
   }

   /**
    * Each accessor reads the configuration on every call rather than caching the result.
    */
   public DatasetReader<K> datasetReader()
   {
      return this.tcStoreConfig.getDatasetReader();
   }

   public Optional<CellDefinition<?>> getCellDefinitionByFieldName(String fieldName)
   {
      return this.tcStoreConfig.getRecordConverter().getCellDefinitionByFieldName(fieldName);
   }

   public Set<CellDefinition<?>> cellDefinitions()
   {
      return tcStoreConfig.getCellDefinitions();
   }

   public TCStoreRecordConverter<K> recordConverter()
   {
      return this.tcStoreConfig.getRecordConverter();
   }

   public boolean isKeyField(String fieldName)
   {
      return recordConverter().isKeyField(fieldName);
   }

   public boolean isExplainQuery()
   {
      return explainQuery;
   }

   /**
    * Explaining the whole query implies explaining the TC plan, so this is true if either flag is
    * set.
    */
   public boolean isExplainTCQueryPlan()
   {
      return explainTCQueryPlan || isExplainQuery();
   }

   public String getRtmQueryPlan()
   {
      return rtmQueryPlan;
   }

   public void setRtmQueryPlan(String rtmQueryPlan)
   {
      this.rtmQueryPlan = rtmQueryPlan;
   }

   public String getTcQueryPlan()
   {
      return tcQueryPlan;
   }

   public void setTcQueryPlan(String tcQueryPlan)
   {
      this.tcQueryPlan = tcQueryPlan;
   }
   
   public String getQueryPlan()
   {
      return "\n\n### RTM Query Plan #########################################################################\n\n" +
             getRtmQueryPlan() +
             "\n\n### TCStore Query Plan ####################################################################\n\n" +
             getTcQueryPlan() +
             "\n\n############################################################################################\n\n";
   }
}
