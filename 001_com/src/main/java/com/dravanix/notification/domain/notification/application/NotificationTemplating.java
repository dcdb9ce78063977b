package com.dravanix.notification.domain.notification.application;

import com.dravanix.notification.domain.notification.infrastructure.QueueNotificationForSending;
import com.dravanix.notification.domain.template.application.CreateTemplateDataWithDefaultSections;
import com.dravanix.notification.domain.template.infrastructure.ConfigManagerAdapter;
import com.dravanix.notification.domain.template.infrastructure.RenderTemplate;
import com.dravanix.notification.domain.template.infrastructure.TemplateMessages;

/**
 * A record bundling the services needed for templating and queueing notifications:
 * <ol>
 *     <li>{@link QueueNotificationForSending}</li>
 *     <li>{@link RenderTemplate}</li>
 *     <li>{@link CreateTemplateDataWithDefaultSections}</li>
 *     <li>{@link TemplateMessages}</li>
 *     <li>{@link ConfigManagerAdapter}</li>
 * </ol>
 *
 * @see BaseNotificationService
 */
public record NotificationTemplating(QueueNotificationForSending queueNotificationForSending, RenderTemplate renderTemplate, CreateTemplateDataWithDefaultSections createTemplateDataWithDefaultSections, TemplateMessages templateMessages, ConfigManagerAdapter configManagerAdapter) {}
