package com.dravanix;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.ActiveProfiles;

/**
 * Base of the tests that run the program: it starts through Application's own entry point against
 * the MariaDB test database, once for all of them, with the program's multipart handling.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, useMainMethod = SpringBootTest.UseMainMethod.ALWAYS)
@ActiveProfiles("test")
@Import(MultipartHandling.class)
public abstract class IntegrationTest {
}
