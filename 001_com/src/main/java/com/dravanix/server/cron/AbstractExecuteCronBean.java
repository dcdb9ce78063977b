/*
 * Runs a cron job in a fixed order: executeInternal returns early if skipRun says so, waits out
 * applyJitter, then calls doExecute, either directly or inside AuditedProcess.run when
 * auditedProcess supplies a name. Errors are logged and rethrown. executeInTransaction lets
 * subclasses run work under the injected transaction manager with a chosen propagation.
 */
package com.dravanix.server.cron;

import com.dravanix.audit.AuditedProcess;

import java.util.Optional;

import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import org.quartz.JobExecutionContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Base for cron jobs whose work is done in {@link #doExecute()}, optionally wrapped in an {@link AuditedProcess}.
 */
@Log4j2
public abstract class AbstractExecuteCronBean extends AbstractCronBeanBase implements ICronBean {

  @Autowired
  @Setter
  private PlatformTransactionManager platformTransactionManager;

  protected AbstractExecuteCronBean() {
    super();
  }

  protected AbstractExecuteCronBean(int maxJitterSeconds) {
    super(maxJitterSeconds);
  }

  public abstract void doExecute();

  /**
   * Subclasses override this to return a process name; the empty default makes doExecute run
   * without audit wrapping.
   */
  protected Optional<String> auditedProcess() {
    return Optional.empty();
  }

  protected void executeInternal(JobExecutionContext context) {
    if (skipRun()) {
      return;
    }
    try {
      applyJitter();
    } catch (InterruptedException e) {
      // Restores the interrupt flag that was cleared by catching the exception, and skips the job
      // rather than running it without its delay.
      Thread.currentThread().interrupt();
      log.warn("Thread interrupted. Cron job [{}] will not be executed.", getClass().getSimpleName(), e);
      return;
    }
    log.debug("Executing cron job [{}]", getClass().getSimpleName());
    try {
      auditedProcess().ifPresentOrElse(s -> AuditedProcess.run(s, this::doExecute), this::doExecute);
    } catch (Exception e) {
      log.error("Error occurred during execution of {}", getClass().getSimpleName(), e);
      // Rethrows after logging so the caller still sees the failure.
      throw e;
    }
  }

  /**
   * transactionDefinition is used as a propagation constant, such as
   * TransactionDefinition.PROPAGATION_REQUIRES_NEW. A fresh template per call keeps one caller's
   * setting from affecting another.
   */
  protected void executeInTransaction(Runnable func, int transactionDefinition) {
    TransactionTemplate transactionTemplate = new TransactionTemplate(platformTransactionManager);
    transactionTemplate.setPropagationBehavior(transactionDefinition);

    transactionTemplate.execute(new TransactionCallbackWithoutResult() {
      protected void doInTransactionWithoutResult(TransactionStatus transactionStatus) {
        func.run();
      }
    });
  }

}
