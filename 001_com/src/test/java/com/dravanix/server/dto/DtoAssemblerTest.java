package com.dravanix.server.dto;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.IntegrationTest;
import com.dravanix.dto.UserDTO;
import com.dravanix.model.IUserGroup;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * A stored user shown as a UserDTO and mapped back by the assembler, as the user forms do: the
 * DTO comes back as the stored user with the form's changes, its groups included, while what a
 * DTO must not bring back (the password hash, the lock) stays as stored and no second user is
 * made.
 */
class DtoAssemblerTest extends IntegrationTest {

    private static final long LOCKED_UNTIL = 4_102_444_800_000L;

    @Autowired
    private DTOAssembler assembler;

    @Autowired
    private IUserRepository userRepository;

    @Autowired
    private IUserGroupRepository userGroupRepository;

    @Autowired
    private TransactionTemplate transactionTemplate;

    @Test
    void aUserDtoMappedBackChangesTheStoredUserOnlyWhereItMay() {
        String name = "dto-" + UUID.randomUUID().toString().substring(0, 8);
        String address = name + "@example.org";
        String uuid = transactionTemplate.execute(_ -> {
            User user = new User(name, address);
            user.setPasswordHash("stored hash of " + name);
            user.setLockedUntil(LOCKED_UNTIL);
            user.addGroup(userGroupRepository.findByName("GROUP_GUEST"));
            return userRepository.save(user).getUuid();
        });

        transactionTemplate.executeWithoutResult(_ -> {
            UserDTO dto = assembler.map(userRepository.findByUuid(uuid), UserDTO.class);
            assertThat(dto.getUuid()).isEqualTo(uuid);
            assertThat(dto.getGroups()).extracting(IUserGroup::getName).containsExactly("GROUP_GUEST");

            dto.setPhone("+4930123456");
            dto.addGroup(userGroupRepository.findByName("GROUP_EMPLOYEE"));
            dto.setPasswordHash("hash from a form");
            dto.setLockedUntil(1L);

            User mappedBack = assembler.map(dto, User.class);
            assertThat(mappedBack.getUuid()).isEqualTo(uuid);
            userRepository.save(mappedBack);
        });

        User stored = transactionTemplate.execute(_ -> (User) userRepository.findByUuid(uuid));
        assertThat(stored.getPhone()).isEqualTo("+4930123456");
        assertThat(stored.getGroups()).extracting(IUserGroup::getName)
                .containsExactlyInAnyOrder("GROUP_GUEST", "GROUP_EMPLOYEE");
        assertThat(stored.getPasswordHash()).isEqualTo("stored hash of " + name);
        assertThat(stored.getLockedUntil()).isEqualTo(LOCKED_UNTIL);
        assertThat(userRepository.findAllByAddressIn(List.of(address))).hasSize(1);
    }
}
