/*
 * The transfer object of a submit box: a plain bean that the user forms bind (its name and enabled
 * flag) and that the submit box REST API maps a changed box into before the submit manager applies
 * it. It answers ISubmitBox from its own fields, without persistence.
 */
package com.dravanix.dto;

import com.dravanix.model.IEntity;
import com.dravanix.model.ISubmitBox;
import com.dravanix.model.IUser;
import com.dravanix.server.model.SubmitBox;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.text.RandomStringGenerator;

@Getter
@Setter
@NoArgsConstructor
public class SubmitBoxDTO implements ISubmitBox, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Draws the random URL part from the same alphabet as the entity: a-z and 0-9.
     */
    private static final RandomStringGenerator RANDOM_GENERATOR = new RandomStringGenerator.Builder()
            .withinRange(new char[][]{{'a', 'z'}, {'0', '9'}})
            .get();

    private Long id;

    private String uuid;

    private String name;

    private String title;

    private String description;

    private String welcomeMessage;

    private String recipientUuid;

    private String randomUrlPart;

    private boolean enabled = true;

    /**
     * A box for the given owner, whose uuid becomes the recipient uuid (null for an owner not yet
     * stored); the name may be null, to be chosen when the owner is saved.
     */
    public SubmitBoxDTO(IUser owner, String name) {
        this.recipientUuid = owner == null ? null : owner.getUuid();
        this.name = name;
    }

    @Override
    public void generateRandomUrlPart() {
        this.randomUrlPart = RANDOM_GENERATOR.generate(8);
    }

    /**
     * The entity type this object stands for.
     */
    @Override
    public Class<? extends IEntity> getType() {
        return SubmitBox.class;
    }
}
