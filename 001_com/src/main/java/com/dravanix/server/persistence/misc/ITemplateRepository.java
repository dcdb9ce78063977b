/*
 * Spring Data JPA repository reading Template rows by name, language and an int type, returning
 * whole templates, distinct names, or name-language pairs through a projection interface.
 */
package com.dravanix.server.persistence.misc;

import com.dravanix.server.model.Template;

import jakarta.persistence.QueryHint;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.QueryHints;
import org.springframework.data.repository.query.Param;

public interface ITemplateRepository extends JpaRepository<Template, Long> {

  /**
   * Returns the first template matching all three keys, or null when none does.
   */
  @QueryHints(@QueryHint(name=org.hibernate.annotations.QueryHints.CACHEABLE, value="true"))
  Template findFirstByTemplateNameAndLanguageAndType(String name, String language, int type);

  /**
   * Grouping by name returns each template name once per type.
   */
  @Query("select template.templateName from Template template where template.type = :type group by template.templateName")
  List<String> findAllTemplateNamesByType(@Param("type") int type);

  /**
   * Returns one name-language pair per template row; the select aliases must match the
   * TemplateLanguage getter names.
   */
  @Query("""
      select template.templateName as templateName, template.language as language
      from Template template
      where template.type = :type and template.templateName in :templateNames
      """)
  List<TemplateLanguage> findLanguagesByTypeAndTemplateNames(int type, Set<String> templateNames);

  /**
   * The two attributes are mapped verbatim from the query aliases, so they must remain camelCase.
   */
  @SuppressWarnings({"GrazieInspection", "unused"})
  interface TemplateLanguage {

    String getTemplateName();

    String getLanguage();
  }

  @Query("select template.language from Template template where template.templateName = :templateName and template.type = :typeCode")
  @QueryHints(@QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "true"))
  List<String> findAllLanguagesByTemplateNameAndType(String templateName, @Param("typeCode") int deliveryShareUpdateNotificationTemplate);
}
